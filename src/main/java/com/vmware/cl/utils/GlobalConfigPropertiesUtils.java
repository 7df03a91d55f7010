/*
 * Reads a fixed set of content library and transfer service settings from the qualified
 * configuration service once, in init after injection, and exposes them through getters. Until
 * init has run, the booleans read false, the timeout 0 and the algorithm null. init also requires
 * transfer service copy optimization to be on whenever direct sync or disk copy optimization is
 * on, and throws otherwise. The transfer service flag has no getter; it is read only for that
 * check and for the debug log.
 */
package com.vmware.cl.utils;

import com.vmware.vcde.configuration.ConfigurationService;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class GlobalConfigPropertiesUtils {
   private final static Logger logger = LoggerFactory.getLogger(GlobalConfigPropertiesUtils.class);

   private static final String CLS_USE_DISK_COPY_OPTIMIZATION =
         "cls.library.item.copy.useNfcCopyOptimization";
   private static final String CONTENT_LIBRARY_SYNC_DIRECT_SYNC_CONFIG =
         "cls.library.sync.useDirectSync";
   private static final String CLS_MOUNT_NFS_SHARES_AT_STARTUP =
         "cls.library.nfs.mountAtStartup";
   private static final String CLS_SUPPORT_LOCAL_FILE_SYSTEM_BACKINGS =
         "cls.library.backing.enableLocalFsBacking";
   private static final String CLS_LIBRARY_SESSION_CLEANUP_BACKING_CHECK_TIMEOUT =
         "cls.library.updatesession.cleanup.backingCheckTimeoutInS";
   private static final String TRANSFER_SERVICE_COPY_OPTIMIZATION = "transfersvc.enableCopyOptimization";
   private static final String CLS_UPDATE_SESSION_OVA_CHECKSUM_ALGORITHM =
         "cls.updatesession.defaultOvaChecksumAlgorithm";

   @Autowired
   @Qualifier("configurationService")
   private ConfigurationService configurationService;

   private boolean tsCopyOptimizationEnabled;
   private boolean clsDiskCopyOptimizationEnabled;
   private boolean directSyncEnabled;
   private boolean clsMountNfsSharesAtStartup;
   private boolean clsLocalFileSystemBackingsEnabled;
   private int clsUpdateSessionCleanupBackingCheckTimeoutInS;
   private String clsUpdateSessionDefaultOvaChecksumAlgorithm;

   @PostConstruct
   public void init() {
      // Each key falls back to the given default when absent; with every default, the four copy,
      // sync and mount flags are true, so both checks below pass, and local file system backings
      // stay off.
      tsCopyOptimizationEnabled = configurationService.getBoolean(
            TRANSFER_SERVICE_COPY_OPTIMIZATION, true);
      clsDiskCopyOptimizationEnabled = configurationService.getBoolean(
            CLS_USE_DISK_COPY_OPTIMIZATION, true);
      directSyncEnabled = configurationService.getBoolean(
            CONTENT_LIBRARY_SYNC_DIRECT_SYNC_CONFIG, true);
      clsMountNfsSharesAtStartup = configurationService.getBoolean(
            CLS_MOUNT_NFS_SHARES_AT_STARTUP, true);
      clsLocalFileSystemBackingsEnabled = configurationService.getBoolean(
            CLS_SUPPORT_LOCAL_FILE_SYSTEM_BACKINGS, false);
      // Timeout in seconds, 90 when the key is unset.
      clsUpdateSessionCleanupBackingCheckTimeoutInS = configurationService.getInt(
            CLS_LIBRARY_SESSION_CLEANUP_BACKING_CHECK_TIMEOUT, 90);
      clsUpdateSessionDefaultOvaChecksumAlgorithm = configurationService.getString(
            CLS_UPDATE_SESSION_OVA_CHECKSUM_ALGORITHM, ChecksumUtils.DEFAULT_OVA_CHECKSUM_ALGORITHM);

      // Example: useDirectSync=true with enableCopyOptimization=false throws here with a message
      // naming both keys, while direct sync off with optimization off passes.
      if (directSyncEnabled && !tsCopyOptimizationEnabled) {
         throw new AssertionError(TRANSFER_SERVICE_COPY_OPTIMIZATION
               + " must be true if " + CONTENT_LIBRARY_SYNC_DIRECT_SYNC_CONFIG + " is true");
      }
      // Same rule for disk copy optimization; because it is checked second, when both rules are
      // broken only the direct sync message is reported.
      if (clsDiskCopyOptimizationEnabled && !tsCopyOptimizationEnabled) {
         throw new AssertionError(TRANSFER_SERVICE_COPY_OPTIMIZATION
               + " must be true if " + CLS_USE_DISK_COPY_OPTIMIZATION + " is true");
      }
      // Logs the flags as on or off and the checksum algorithm as is; the integer timeout is not
      // logged.
      logger.debug(TRANSFER_SERVICE_COPY_OPTIMIZATION + " = {}", tsCopyOptimizationEnabled? "on" : "off");
      logger.debug(CONTENT_LIBRARY_SYNC_DIRECT_SYNC_CONFIG + " = {}", directSyncEnabled? "on" : "off");
      logger.debug(CLS_USE_DISK_COPY_OPTIMIZATION + " = {}", clsDiskCopyOptimizationEnabled ? "on" : "off");
      logger.debug(CLS_MOUNT_NFS_SHARES_AT_STARTUP + " = {}", clsMountNfsSharesAtStartup ? "on" : "off");
      logger.debug(CLS_SUPPORT_LOCAL_FILE_SYSTEM_BACKINGS + " = {}", clsLocalFileSystemBackingsEnabled ? "on" : "off");
      logger.debug(CLS_UPDATE_SESSION_OVA_CHECKSUM_ALGORITHM + " = {}", clsUpdateSessionDefaultOvaChecksumAlgorithm);
   }

   public boolean isClsDiskCopyOptimizationEnabled() {
      return clsDiskCopyOptimizationEnabled;
   }

   public boolean isDirectSyncEnabled() {
      return directSyncEnabled;
   }

   /**
    * Returns the NFS mount-at-startup setting despite the broader getter name.
    */
   public boolean isMountRemoteSharesAtStartup() {
      return clsMountNfsSharesAtStartup;
   }

   public boolean isClsLocalFileSystemBackingsEnabled() {
      return clsLocalFileSystemBackingsEnabled;
   }

   public int getUpdateSessionCleanupBackingCheckTimeoutInS() {
      return clsUpdateSessionCleanupBackingCheckTimeoutInS;
   }

   public String getClsUpdateSessionDefaultOvaChecksumAlgorithm() {
      return clsUpdateSessionDefaultOvaChecksumAlgorithm;
   }
}
