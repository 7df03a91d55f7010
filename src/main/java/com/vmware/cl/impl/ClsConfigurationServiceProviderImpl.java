/*
 * vAPI service that reads, updates and lists content library settings by name, translating each
 * name to a ConfigKey and delegating storage to ClsConfiguration. Unknown names become NotFound
 * errors, and empty or rejected values become InvalidArgument errors. These errors are thrown
 * directly rather than passed to the async context, and successful calls complete the context
 * before returning.
 */
package com.vmware.cl.impl;

import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.contentinternal.ClsConfigurationServiceProvider;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.vcde.scm.ConfigurationException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("clsConfigService")
public class ClsConfigurationServiceProviderImpl implements ClsConfigurationServiceProvider {

   private static final Logger logger = LoggerFactory.getLogger(
         ClsConfigurationServiceProviderImpl.class);

   @Autowired
   private ClsConfiguration clsConfiguration;

   @Override
   public void get(String configName, AsyncContext<String> asyncContext) {
      ConfigKey key = ConfigKey.fromName(configName);

      // A null key means the name matched no known setting, so the warning is logged before the
      // vAPI error is thrown to the caller.
      if (key == null) {
         logger.warn("No content library configuration matches the configuration name {}",
               configName);
         throw VapiErrorBuilder.build(NotFound.class,
               MessageKeys.configuration_key_not_found,
               configName);
      }
      // The stored value is returned as is, with no check that it is present.
      asyncContext.setResult(clsConfiguration.get(key));
   }

   @Override
   public void set(String configName, String configValue, AsyncContext<Void> asyncContext) {
      ConfigKey key = ConfigKey.fromName(configName);

      // Same lookup as get, so an unknown name fails before the value is examined.
      if (key == null) {
         logger.warn("No content library configuration matches the configuration name {}",
               configName);
         throw VapiErrorBuilder.build(NotFound.class,
               MessageKeys.configuration_key_not_found,
               configName);
      }

      // Rejects null and empty values before the configuration is touched, and a value of only
      // spaces passes this check.
      if (StringUtils.isEmpty(configValue)) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.configuration_value_empty,
               configValue,
               configName);
      }

      // The current value is read only for the debug log of the change.
      String currentValue = clsConfiguration.get(key);
      logger.debug("Updating config value from {} to {} for configuration key {}.",
            currentValue, configValue, configName);
      try {
         clsConfiguration.set(key, configValue);
      } catch (ConfigurationException | IllegalArgumentException ex) {
         logger.error("Configuration value {} for config key {} is invalid",
               configValue, configName, ex);
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.configuration_value_invalid,
               configValue,
               configName,
               ex.getMessage());
      }
      // A null result for the Void context signals success to the caller.
      asyncContext.setResult(null);
   }

   @Override
   public void list(AsyncContext<Map<String, String>> asyncContext) {
      asyncContext.setResult(clsConfiguration.list());
   }
}
