/*
 * Reads and writes settings by ConfigKey, with typed getters and a name-to-value listing.
 */
package com.vmware.cl.config;

import java.util.Map;

public interface ClsConfiguration {
   String get(ConfigKey key);
   void set(ConfigKey key, String value);

   int getInt(ConfigKey key);
   boolean getBoolean(ConfigKey key);
   long getLong(ConfigKey key);

   Map<String, String> list();
}
