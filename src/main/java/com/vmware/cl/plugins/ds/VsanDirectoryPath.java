/*
 * Splits a vSAN directory path into datastore name, top-level directory name and remaining
 * subdirectory path. All parsing happens in the constructor, which logs and throws an
 * InvalidElementType error when the directory part or the directory name is missing.
 */
package com.vmware.cl.plugins.ds;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.vapi.std.errors.InvalidElementType;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse a VsanDirectory path of the form "datastoreName topLevelDirectoryDisplayName/subDirPath"
 */
final class VsanDirectoryPath {
   private static final Logger logger = LoggerFactory.getLogger(VsanDirectoryPath.class);

   private static final String PATH_SEPARATOR = "/";

   private final String datastoreName;                  // The displayName of the datastore
   private final String topLevelDirectoryDisplayName;   // The displayName of the vsan directory
   private final String subDirectoryPath;               // The relative path to a subdirectory (can be empty)

   public VsanDirectoryPath(String path) {
      // With a limit of two tokens, the first space ends the datastore name and the rest stays
      // whole: "ds1 dirA/sub x" gives ["ds1", "dirA/sub x"], while "ds1" alone gives one token and
      // is rejected.
      String[] parts = org.apache.commons.lang.StringUtils.split(path, " ", 2);
      if (parts.length < 2) {
         logger.error("Invalid path: {}", path);
         throw VapiErrorBuilder.build(InvalidElementType.class, MessageKeys.invalid_datastore_directory_path, path);
      }
      datastoreName = parts[0];
      // Splits only at the first slash, so "dirA/sub/x" gives "dirA" and "sub/x"; a part made only
      // of slashes, such as "/", gives no tokens.
      String[] dirParts = org.apache.commons.lang.StringUtils.split(parts[1], PATH_SEPARATOR, 2);
      if (dirParts.length == 0) {
         logger.error("Invalid path: {}", path);
         throw VapiErrorBuilder.build(InvalidElementType.class, MessageKeys.invalid_datastore_directory_path, path);
      }
      topLevelDirectoryDisplayName = dirParts[0];
      // A path with no slash, such as "ds1 dirA", names the top-level directory itself, so the
      // subpath is empty rather than null.
      if (dirParts.length == 1) {
         subDirectoryPath = "";
      } else {
         subDirectoryPath = dirParts[1];
      }
   }

   public String getDatastoreName() {
      return datastoreName;
   }

   public String getTopLevelDirectoryDisplayName() {
      return topLevelDirectoryDisplayName;
   }

   public String getSubDirectoryPath() {
      return subDirectoryPath;
   }
}
