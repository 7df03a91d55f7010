/*
 * A Spring component that turns a ThrottleGroup into a SimpleActivity.ThrottleInfo by pairing the
 * group's name with a maximum read from ClsConfiguration. The limit is fetched on every get call
 * and is not cached here.
 */
package com.vmware.cl.impl;

import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Throttle info factory
 *
 */
@Component
public class ThrottleInfoFactory {

   @Autowired
   private ClsConfiguration configurationService;

   /**
    * Known throttle groups
    */
   public static enum ThrottleGroup {

      /**
       * This is the only group defined. Its name "VcspActivity" is what get passes to
       * ThrottleInfo, and its config key supplies the maximum.
       */
      SYNC_THROTTLE_GROUP("VcspActivity", ConfigKey.LIBRARY_MAX_CONCURRENT_VCSP_WORKERS);

      private String name;
      private ConfigKey configKey;

      private ThrottleGroup(final String name, final ConfigKey configKey) {
         this.name = name;
         this.configKey = configKey;
      }

      public String getName() {
         return name;
      }

      public ConfigKey getConfigKey() {
         return configKey;
      }
   }

   /**
    * Get throttle info for a specific group
    */
   public SimpleActivity.ThrottleInfo get(final ThrottleGroup throttleGroup) {
      // The value from getInt goes straight into ThrottleInfo with no range check here, so a zero
      // or negative setting is passed through unchanged.
      final int throttleMax = configurationService.getInt(throttleGroup.getConfigKey());
      return new SimpleActivity.ThrottleInfo(throttleGroup.getName(), throttleMax);
   }
}
