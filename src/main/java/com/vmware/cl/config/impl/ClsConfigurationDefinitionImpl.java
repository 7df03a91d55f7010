package com.vmware.cl.config.impl;

import com.vmware.cl.config.ConfigKey;
import com.vmware.vim.binding.sca.configuration.ConfigurationDefinition;
import com.vmware.vim.binding.sca.configuration.metadata.PropertyDescriptor;
import com.vmware.vsphere.vcde.scm.ScmConfigDefinition;
import com.vmware.vsphere.vcde.scm.ScmConfigurationUtil;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.annotation.Order;

/**
 * Component that exposes the definitions for the configuration keys. The definition of one
 * configuration consists of two parts:
 * <ul>
 * <li>property name: the key provided by {@link ConfigKey#keyName()}
 * <li>metadata of the configuration. It's used to verify the validity of the configuration value.
 * </ul>
 */
@Order(1)
public class ClsConfigurationDefinitionImpl implements ScmConfigDefinition {

   private final ConfigurationDefinition CONFIG_RESOURCES;

   public ClsConfigurationDefinitionImpl() {
      // One descriptor is built per ConfigKey constant, in enum order, so a key added to the enum
      // is exposed here with no other change.
      ConfigKey[] configKeys = ConfigKey.values();
      List<PropertyDescriptor> configDescriptors =
            new ArrayList<PropertyDescriptor>(configKeys.length);
      for (ConfigKey key : configKeys) {
         PropertyDescriptor prop =
               ScmConfigurationUtil.prop(key.keyName(), key.title(), key.description(), key.type(),
                     key.constraintParams(), false, key.getAdditionalProps());
         configDescriptors.add(prop);
      }
      // The definition is built once, here, and the same instance is returned on every call; later
      // enum changes need a restart to show.
      CONFIG_RESOURCES = new ConfigurationDefinition(
            "cls.py",
            ScmConfigurationUtil.type(
                  "library.service.title",
                  "library.service.label",
                  "library.service.description",
                  // configuration metadata
                  configDescriptors.toArray(new PropertyDescriptor[configKeys.length])));
   }

   public ConfigurationDefinition getDefintion() {
      return CONFIG_RESOURCES;
   }

   /**
    * Validate the configuration value before it's set.
    */
   @Override
   public boolean validate(String key, Object value) {
      // Unknown names are rejected before any value check, so only keys declared in ConfigKey can
      // pass validation.
      ConfigKey configKey = ConfigKey.fromName(key);
      if (configKey == null) {
         return false;
      }
      return configKey.validate(value);
   }
}
