// Stand-in for the absent com.vmware.vcde.featuremanager type ConfiguredFeatureManager: only the members this project calls.
package com.vmware.vcde.featuremanager;

import com.vmware.vcde.configuration.ConfigurationService;

/**
 * A FeatureManager reading the boolean setting {@code feature.<NAME>} (default false).
 */
public class ConfiguredFeatureManager implements FeatureManager {
   private final ConfigurationService configurationService;

   public ConfiguredFeatureManager(ConfigurationService configurationService) {
      this.configurationService = configurationService;
   }

   @Override
   public boolean isEnabled(Feature feature) {
      return configurationService.getBoolean("feature." + feature.name(), false);
   }
}
