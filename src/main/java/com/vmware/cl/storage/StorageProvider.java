/*
 * Maps URI scheme strings to storage plugins. getPluginForUri returns the plugin of the first
 * registered scheme that prefixes the URI's string form, or null if none does.
 */
package com.vmware.cl.storage;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Singleton that holds a mapping of uri schemes to storage plugins.
 */
@Service("storageProvider")
public class StorageProvider {

  private static final Logger logger = LoggerFactory.getLogger(StorageProvider.class);
  private final Map<String, StoragePlugin> schemeToPlugin = new HashMap<>();

  public void register(StoragePlugin storagePlugin, String uriScheme) {
    logger.info("registering plugin {} for scheme {}",
         storagePlugin.getClass().toString(), uriScheme);
    // Registering an existing scheme replaces its plugin.
    schemeToPlugin.put(uriScheme, storagePlugin);
  }

  public StoragePlugin getPluginForUri(URI uri) {
    final String uriString = uri.toString();
    // HashMap order is unspecified, so overlapping schemes match unpredictably.
    for (final String scheme : schemeToPlugin.keySet()) {
      if (uriString.startsWith(scheme)) {
        return schemeToPlugin.get(scheme);
      }
    }
    return null;
  }
}
