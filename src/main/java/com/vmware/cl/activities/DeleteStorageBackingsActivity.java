package com.vmware.cl.activities;

import com.vmware.cl.exception.DeviceIsBusyException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.mount.MountService;
import com.vmware.cl.mount.impl.MountServiceFactory;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.storage.exceptions.FileOperationException;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Deletes the storage backing of a given library. If umount of remote file
 * system storage is required it waits for the mount service to completely
 * umount storage.
 *
 */
public class DeleteStorageBackingsActivity extends SimpleActivity<Void> {
   private static final Logger logger =
         LoggerFactory.getLogger(DeleteStorageBackingsActivity.class);

   private static final DeleteStorageBackingsActivity PHASES =
         Phases.of(DeleteStorageBackingsActivity.class);

   private static final String DELETE_LIBRARY_CONTENT_FUTURE = "delete-library-content-future";

   /* retry attempt to remove content */
   private static final int MAX_DELETE_RETRIES = 3 ;
   private static final int DELETE_RETRY_DELAY_MILLIS = 2000 ;

   /* retry attempts to umount storage */
   private static final int MAX_UMOUNT_RETRIES = 12;
   private static final int UMOUNT_RETRY_DELAY_MILLIS = 10000 ;

   @Autowired
   private StorageService storageService;

   @Autowired
   private MountServiceFactory mountServiceFactory;

   @Autowired
   private LibraryRepositoryUtil libraryRepoUtil;

   /** The id of the library to be deleted. */
   private URI libraryId;

   /** Flag to indicate whether lib is zero copy subscribed. */
   private boolean isZeroCopySubscribed;

   /** To keep track of deleteContent attempts */
   private int deleteRetryCount = MAX_DELETE_RETRIES ;

   public DeleteStorageBackingsActivity() {
   }

   public DeleteStorageBackingsActivity(URI libraryId, boolean isZeroCopySubscribed) {
      super(ClsIdUtils.generateActivityHandle(), libraryId);
      this.libraryId = libraryId;
      this.isZeroCopySubscribed = isZeroCopySubscribed;
   }

   @Override
   public Phase phaseBegin() {
      // a zero copy subscribed library has no content to delete, only the mount to take care of
      if (isZeroCopySubscribed) {
         int umountRetryCount = 0;
         String storageUri = umountRemoteFileSystemBackingIfRequired(umountRetryCount);

         if (storageUri != null) {
            return PHASES.phaseWaitForUmount(storageUri, umountRetryCount);
         } else {
            return finish();
         }
      } else {
         return PHASES.phaseAttemptDeleteLibraryContent();
      }
   }

   /**
    * Deletes library content from storage.
    *
    */
   public Phase phaseAttemptDeleteLibraryContent() {
      try {
         registerFuture(DELETE_LIBRARY_CONTENT_FUTURE, storageService.deleteLibraryContent(libraryId));
      } catch (StorageBackingNotFoundException e) {
         logger.warn("Storage backing for library {} cannot be found. Content will not be removed from storage.", libraryId);
      }
      return PHASES.phaseDeleteLibraryContentComplete();
   }

   /**
    * Deletes completed: either successfully or in error.
    *
    */
   public Phase phaseDeleteLibraryContentComplete() {

      // wait for the futures and check results for any errors
      try {
         // When the storage backing was not found, no content future was registered, and the flow
         // moves straight on to the umount.
         for (String futureName : getCompletedFutures()) {
            // currently this result is void.
            getFutureResult(futureName);
            logger.info("content of library {} is deleted.",libraryId);
         }

      } catch (ExecutionException e) {

         // re-attempt library content delete fixed number of times only if the failure is on file operation
         if (e.getCause() instanceof FileOperationException) {

            // after reaching retry limit, log error and return
            deleteRetryCount-- ;
            if (deleteRetryCount > 0) {
               logger.error("Encountered error during deletion. Retrying {} more times. Error: {}",
                     deleteRetryCount, e.getCause());

               // re-attempt library content deletion
               return PHASES.phaseAttemptDeleteLibraryContent().delayInMs(DELETE_RETRY_DELAY_MILLIS);
            }
         }

         logger.error("Delete content for library {} failed.", libraryId, e.getCause());
         return finish(VapiErrorBuilder.build(InternalServerError.class,
                     MessageKeys.cannot_delete_content, libraryId, ExceptionUtils.unwrap(e).getMessage()));
      }

      // The umount starts only after the content delete has completed. Every retry path above
      // returns before reaching here.
      int umountRetryCount = 0;
      String storageUri = umountRemoteFileSystemBackingIfRequired(umountRetryCount);

      if (storageUri != null) {
         return PHASES.phaseWaitForUmount(storageUri, umountRetryCount);
      } else {
         return finish();
      }
   }

   public Phase phaseWaitForUmount(String storageUri, int umountRetryCount) {
      try {
         // ensure the mount service completed the umount
         getFutureResult(storageUri+umountRetryCount);
         logger.info("Remote file system mount {} for library {} is umounted.",
               storageUri, libraryId);
      } catch (ExecutionException e) {
         logger.error("Umount of remote file system storage {} for library {} failed.",
               storageUri, libraryId, e.getCause());
         Throwable cause = ExceptionUtils.unwrap(e);
         if(cause instanceof DeviceIsBusyException) {
            DeviceIsBusyException dbe = (DeviceIsBusyException) cause;
            // Only a busy device is retried. The count is raised before the check, so with
            // MAX_UMOUNT_RETRIES at 12 there are at most 11 retries after the first umount,
            // waiting about 11 × 10 s = 110 s in all.
            if(++umountRetryCount < MAX_UMOUNT_RETRIES) {
               logger.info("Retrying unmount {} for library {}, attempt: {}", storageUri, libraryId, umountRetryCount);
               // A fresh umount future is registered under the raised count so the next wait phase
               // finds it under the new key.
               umountRemoteFileSystemBackingIfRequired(umountRetryCount);
               return PHASES.phaseWaitForUmount(storageUri,umountRetryCount).delayInMs(UMOUNT_RETRY_DELAY_MILLIS);
            } else {
               logger.info("unmount {} for library {} failed after {} retries of {} milliseconds each", storageUri, libraryId, umountRetryCount, UMOUNT_RETRY_DELAY_MILLIS);
               logger.error(dbe.getMessage());
               cause = VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.nfs_umount_error, storageUri, libraryId ,dbe.getBusyMessage());
            }
         }
         return finish(cause);
      }

      return finish();
   }

   /**
    * Only the first storage of the library is examined. Returns null when the library has no
    * storage, no mount service, or a mount not managed by it, so the caller finishes without
    * waiting. Otherwise it returns the mount point text used as the future key prefix.
    */
   private String umountRemoteFileSystemBackingIfRequired(int umountRetryCount) {
      // check the library's storage & tell the mount service to remove it
      // if it has been remotely mounted.
      String storageURI = null;
      List<StorageModel> storageModels = libraryRepoUtil.getStorages(libraryId);
      if (storageModels.size() > 0) {
         StorageModel storageModel = storageModels.get(0);
         URI localMountPoint = storageModel.getStorageUri();
         // only call mount service if it is managed by cls
         MountService mountService = mountServiceFactory.getMountServiceByLibraryId(libraryId);
         if (mountService != null && mountService.isManagedByCls(libraryId, localMountPoint)) {
            logger.info("Umounting remote file system mount {} for library {}", localMountPoint,
                  libraryId);
            registerFuture(localMountPoint.toString() + umountRetryCount,
                  mountService.umount(libraryId, localMountPoint));
            storageURI = localMountPoint.toString();
         }
      }
      return storageURI;
   }
}
