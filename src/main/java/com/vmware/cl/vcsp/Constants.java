/*
 * Holds shared names for the VCSP library protocol: the protocol version, the href segment names,
 * the JSON file names served for a library, its item list and one item, the default user name, the
 * publish path and the prefix for library folders on a datastore.
 */
package com.vmware.cl.vcsp;

public final class Constants {
   public static final int VCSP_VERSION = 2;
   public static final String ITEM_HREF= "item";
   public static final String ITEMS_HREF= "items";
   public static final String FILE_HREF = "file";
   public static final String VCSP_LIBRARY_JSON_FILE_NAME = "lib.json";
   public static final String VCSP_LIBRARY_ITEMS_JSON_FILE_NAME = "items.json";
   public static final String VCSP_LIBRARY_ITEM_JSON_FILE_NAME = "item.json";
   public static final String DEFAULT_VCSP_USERNAME = "vcsp";
   public static final String PUBLISH_LIB_PATH = "/lib/";
   public static final String LIB_CONTENT_DS_ROOT_FOLDER_PREFIX = "contentlib-";
   /**
    * Throws even when reached through reflection, so no instance can exist.
    */
   private Constants() {
      throw new java.lang.AssertionError();
   }
}
