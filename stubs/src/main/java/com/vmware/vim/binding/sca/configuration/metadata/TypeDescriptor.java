// Stand-in for the absent com.vmware.vim.binding.sca.configuration.metadata type TypeDescriptor: only the members this project calls.
package com.vmware.vim.binding.sca.configuration.metadata;

/**
 * A value type by name ("INTEGER", "STRING"), or a composite type with texts and properties.
 */
public class TypeDescriptor {
   private String name;
   private String label;
   private String description;
   private PropertyDescriptor[] properties;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getLabel() {
      return label;
   }

   public void setLabel(String label) {
      this.label = label;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public PropertyDescriptor[] getProperties() {
      return properties;
   }

   public void setProperties(PropertyDescriptor[] properties) {
      this.properties = properties;
   }
}
