// Stand-in for the absent com.vmware.vcde.configuration type ConfigurationService: only the members this project calls.
package com.vmware.vcde.configuration;

/**
 * The service settings store: typed reads, with or without a default, and writes.
 */
public interface ConfigurationService {
   /** Returns the value of the key, or null when it is missing. */
   String getString(String key);

   String getString(String key, String defaultValue);

   /** Throws NoSuchElementException when the key is missing. */
   int getInt(String key);

   int getInt(String key, int defaultValue);

   /** Throws NoSuchElementException when the key is missing. */
   long getLong(String key);

   /** Throws NoSuchElementException when the key is missing. */
   boolean getBoolean(String key);

   boolean getBoolean(String key, boolean defaultValue);

   /** Stores the value; it is written to the backing store at once. */
   void setProperty(String key, Object value);
}
