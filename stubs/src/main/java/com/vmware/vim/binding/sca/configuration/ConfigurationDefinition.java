// Stand-in for the absent com.vmware.vim.binding.sca.configuration type ConfigurationDefinition: only the members this project calls.
package com.vmware.vim.binding.sca.configuration;

import com.vmware.vim.binding.sca.configuration.metadata.TypeDescriptor;

/**
 * The configuration a service offers: a name and the type describing its properties.
 */
public class ConfigurationDefinition {
   private final String name;
   private final TypeDescriptor type;

   public ConfigurationDefinition(String name, TypeDescriptor type) {
      this.name = name;
      this.type = type;
   }

   public String getName() {
      return name;
   }

   public TypeDescriptor getType() {
      return type;
   }
}
