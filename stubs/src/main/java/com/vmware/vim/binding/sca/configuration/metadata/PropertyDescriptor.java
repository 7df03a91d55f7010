// Stand-in for the absent com.vmware.vim.binding.sca.configuration.metadata type PropertyDescriptor: only the members this project calls.
package com.vmware.vim.binding.sca.configuration.metadata;

import com.vmware.vim.binding.vmodl.KeyAnyValue;

/**
 * One configuration property: name, texts, type, constraints and extra attributes.
 */
public class PropertyDescriptor {
   private String name;
   private String title;
   private String description;
   private TypeDescriptor type;
   private XSFacet[] facets;
   private boolean readOnly;
   private KeyAnyValue[] attributes;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public TypeDescriptor getType() {
      return type;
   }

   public void setType(TypeDescriptor type) {
      this.type = type;
   }

   public XSFacet[] getFacets() {
      return facets;
   }

   public void setFacets(XSFacet[] facets) {
      this.facets = facets;
   }

   public boolean isReadOnly() {
      return readOnly;
   }

   public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }

   public KeyAnyValue[] getAttributes() {
      return attributes;
   }

   public void setAttributes(KeyAnyValue[] attributes) {
      this.attributes = attributes;
   }
}
