/*
 * Reads and writes configuration values keyed by ConfigKey by turning each key into its keyName
 * and passing it to one injected ConfigurationService. The typed getters leave all parsing to that
 * service. set writes the value and then logs it, and list reads every defined key into a new map,
 * so the service must be injected before any method is called.
 */
package com.vmware.cl.config.impl;

import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.vcde.configuration.ConfigurationService;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Implementation of dynamic configuration: gets and sets the configurations using
 * {@link ConfigurationService}
 */
@Component
public class ClsConfigurationImpl implements ClsConfiguration {

   private static final Logger logger = LoggerFactory.getLogger(ClsConfigurationImpl.class);

   /**
    * The qualifier picks one named ConfigurationService bean, and every method here goes through
    * it.
    */
   @Autowired
   @Qualifier("clsScmConfigurationService")
   private ConfigurationService configService;

   @Override
   public String get(ConfigKey key) {
      // The assert runs only when assertions are enabled; otherwise a null key fails with a
      // NullPointerException at keyName(), as it does in the other methods.
      assert key != null;
      return configService.getString(key.keyName());
   }

   @Override
   public int getInt(ConfigKey key) {
      return configService.getInt(key.keyName());
   }

   @Override
   public long getLong(ConfigKey key) {
      return configService.getLong(key.keyName());
   }

   @Override
   public boolean getBoolean(ConfigKey key) {
      return configService.getBoolean(key.keyName());
   }

   @Override
   public void set(ConfigKey key, String value) {
      configService.setProperty(key.keyName(), value);
      // The log line is reached only if setProperty returns normally, and the value is logged
      // exactly as given.
      logger.info("Configuration (name: {}, value: {}) has been set.", key.keyName(), value);
   }

   @Override
   public Map<String, String> list() {
      // Each call builds a fresh map with one entry per ConfigKey constant, keyed by keyName,
      // holding whatever getString returns for that name.
      Map<String, String> configs = new HashMap<String, String>();
      for (ConfigKey key : ConfigKey.values()) {
         String configName = key.keyName();
         String configValue = configService.getString(configName);
         configs.put(configName, configValue);
      }
      return configs;
   }

}
