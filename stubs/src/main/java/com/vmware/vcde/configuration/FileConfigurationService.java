// Stand-in for the absent com.vmware.vcde.configuration type FileConfigurationService: only the members this project calls.
package com.vmware.vcde.configuration;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import com.vmware.vsphere.vcde.scm.ScmConfigDefinition;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.ConfigurationRuntimeException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A ConfigurationService backed by a writable properties file (saved on every write, reloaded
 * when the file changes, so several instances may share one file). A value is stored as text
 * and only when a configuration definition of the context accepts it.
 */
public class FileConfigurationService implements ConfigurationService {
   private final PropertiesConfiguration config = new PropertiesConfiguration();
   @Autowired(required = false)
   private List<ScmConfigDefinition> definitions;

   public FileConfigurationService(String path) {
      config.setDelimiterParsingDisabled(true);
      config.setFile(new File(path));
      try {
         if (config.getFile().exists()) {
            config.load();
         }
      } catch (ConfigurationException e) {
         throw new IllegalStateException("Cannot read configuration file " + path, e);
      }
      config.setReloadingStrategy(new FileChangedReloadingStrategy());
      config.setAutoSave(true);
   }

   @Override
   public String getString(String key) {
      return config.getString(key);
   }

   @Override
   public String getString(String key, String defaultValue) {
      return config.getString(key, defaultValue);
   }

   /** The keys that are the prefix or start with it and a dot (for the stand-in datastores). */
   public Iterator<String> getKeys(String prefix) {
      return config.getKeys(prefix);
   }

   @Override
   public int getInt(String key) {
      return config.getInt(key);
   }

   @Override
   public int getInt(String key, int defaultValue) {
      return config.getInt(key, defaultValue);
   }

   @Override
   public long getLong(String key) {
      return config.getLong(key);
   }

   @Override
   public boolean getBoolean(String key) {
      return config.getBoolean(key);
   }

   @Override
   public boolean getBoolean(String key, boolean defaultValue) {
      return config.getBoolean(key, defaultValue);
   }

   /** Throws ConfigurationException when no definition accepts the value or the file cannot be written. */
   @Override
   public void setProperty(String key, Object value) {
      if (definitions != null && !accepted(key, value)) {
         throw new com.vmware.vsphere.vcde.scm.ConfigurationException(
               "Value " + value + " is not valid for setting " + key);
      }
      try {
         config.setProperty(key, String.valueOf(value));
      } catch (ConfigurationRuntimeException e) {
         throw new com.vmware.vsphere.vcde.scm.ConfigurationException(
               "Cannot store setting " + key + ": " + e.getMessage());
      }
   }

   private boolean accepted(String key, Object value) {
      for (ScmConfigDefinition definition : definitions) {
         if (definition.validate(key, value)) {
            return true;
         }
      }
      return false;
   }
}
