/*
 * Builds a ConfigurationModel from four stored settings in one phase and returns it: whether
 * automatic sync is enabled, its start and stop hours, and the maximum number of concurrent item
 * syncs.
 */
package com.vmware.cl.activities;

import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.ConfigurationModel;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

@TransientActivity
public class GetConfigurationActivity extends SimpleActivity<ConfigurationModel> {

   /**
    * The qualifier picks the named ConfigurationService bean; all four values are read from it.
    */
   @Autowired
   @Qualifier("clsScmConfigurationService")
   private ConfigurationService configService;
   
   public GetConfigurationActivity() {
     // Takes no arguments, so the activity handle and id are both generated here.
     super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());
   }

   public Phase phaseBegin() {
      ConfigurationModel configModel = new ConfigurationModel();

      // Each setter takes the value returned for its key unchanged; no defaults or range checks
      // are applied here.
      configModel.setAutomaticSyncEnabled(configService
                                          .getBoolean(ConfigKey.LIBRARY_SUBSCRIPTION_ENABLED.keyName ()));
      configModel.setAutomaticSyncStartHour(configService
                                          .getLong(ConfigKey.LIBRARY_SUBSCRIPTION_START_HOUR.keyName ()));
      configModel.setAutomaticSyncStopHour(configService
                                          .getLong(ConfigKey.LIBRARY_SUBSCRIPTION_STOP_HOUR.keyName ()));
      configModel.setMaximumConcurrentItemSyncs(configService
                                          .getLong(ConfigKey.LIBRARY_MAX_CONCURRENT_VCSP_WORKERS.keyName ()));

      return finish(configModel);
   }
}
