/*
 * Replaces a library's storage backings, using only the first one, and prepares the library's
 * content folder. validate loads the library and checks the backings. phaseBegin then branches: a
 * datastore backing gets the server GUID added to its datastore id. A remote file system uri on a
 * non-Windows server is mounted asynchronously and rewritten as a composite of mount point and
 * remote uri, and an SMB uri on Windows becomes a composite of its file uri and the SMB uri. All
 * paths meet in updateStorageBackings, which stores the list and, unless the library is zero-copy
 * subscribed, creates the content folder and awaits it. Success queues an inventory change and a
 * change data capture record; failures are not audited.
 */
package com.vmware.cl.activities;

import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.mount.MountService;
import com.vmware.cl.mount.impl.MountServiceFactory;
import com.vmware.cl.mount.utils.SmbUriUtil;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.storage.validators.PathValidator;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.SystemUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to update Library storage backing.
 */
public class UpdateStorageBackingsActivity
   extends SimpleActivity<Void>
   implements AuditableSimpleActivity<Void>, SimpleActivityValidator {

   private static final UpdateStorageBackingsActivity
         PHASES = Phases.of(UpdateStorageBackingsActivity.class);

   private static final Logger logger =
         LoggerFactory.getLogger(UpdateStorageBackingsActivity.class);

   private static final String CREATE_LIBRARY_FOLDER_FUTURE = "create-library-folder-future";
   /**
    * Keys linking each registered future to the later phase that reads its result.
    */
   private static final String MOUNT_REMOTE_FILE_SYSTEM_BACKING_FUTURE =
         "mount-remote-fs-backing-future";

   @Autowired
   private LibraryRepositoryUtil libraryRepoUtil;
   @Autowired
   private InvSvcPublisher invSvcPublisher;
   @Autowired
   ChangeDataCapturer changeDataCapturer;
   @Autowired
   private StorageService storageService;
   @Autowired
   private MountServiceFactory mountServiceFactory;
   @Autowired
   private LibraryValidator libraryValidator;
   @Autowired
   private IdUtilityService idUtilityService;

   private URI libraryId;
   private LibraryEntity libraryModel;
   private List<StorageBacking> storageBackings;
   /**
    * False unless the three-argument constructor sets it; when true, no container folder is
    * created.
    */
   private boolean isZeroCopySubscribed;

   public UpdateStorageBackingsActivity() {}

   public UpdateStorageBackingsActivity(
         URI libraryId,
         List<StorageBacking> storageBackings) {
      this(libraryId, storageBackings, false);
   }

   public UpdateStorageBackingsActivity(
         URI libraryId,
         List<StorageBacking> storageBackings,
         boolean isZeroCopySubscribed) {
      super(ClsIdUtils.generateActivityHandle(), libraryId);
      this.libraryId = libraryId;
      this.storageBackings = storageBackings;
      this.isZeroCopySubscribed = isZeroCopySubscribed;
   }

   @Override
   public void validate() {
      // The loaded library's name and server GUID are what checkStorageBacking validates the new
      // backings against.
      libraryModel = libraryValidator.checkLibraryExists(getEntityIdAsUri());
      libraryValidator.checkStorageBacking(libraryModel.getName(), libraryModel.getServerGuid(),
                                           storageBackings);
   }

   @Override
   public Phase phaseBegin() {
      // only the first storage backing is used
      StorageBacking newStorageBacking = storageBackings.iterator().next();


      if (StorageBacking.Type.DATASTORE.equals(newStorageBacking.getType())) {
         return PHASES.phaseUpdateDatastoreId();
      } else {
         // Any non-datastore backing is expected to be OTHER; the assert is checked only when
         // assertions are enabled.
         assert StorageBacking.Type.OTHER.equals(newStorageBacking.getType());
         URI newStorageUri = newStorageBacking.getStorageUri();
         if (!SystemUtils.isServerWindows() &&
               PathValidator.isRemoteFileSystemUri(newStorageUri)) {
            /*
             * A remote file system backing is mounted locally; the stored storage uri then
             * combines the local mount point with the remote file system uri.
             */
            URI remoteFileSystemUri = URI.create(newStorageUri.toString());
            MountService mountService =
                  mountServiceFactory.getMountServiceByStorageUri(remoteFileSystemUri);
            assert mountService != null;
            logger.debug("Mounting remote file system uri {} as storage backing for library {}",
                  remoteFileSystemUri, libraryId);
            // The mount result, the local mount point uri, is read back in phaseWaitForMount; the
            // remote uri is passed as that phase's argument.
            registerFuture(MOUNT_REMOTE_FILE_SYSTEM_BACKING_FUTURE,
                  mountService.mount(libraryId, remoteFileSystemUri));
            return PHASES.phaseWaitForMount(remoteFileSystemUri);
         } else if (SystemUtils.isServerWindows() &&
               PathValidator.isSmbScheme(newStorageUri)) {
            /*
             * On Windows the smb uri is converted to a file uri, and both are kept in a
             * composite storage uri.
             */
            URI localStorageUri = SmbUriUtil.toFileUri(newStorageUri);
            updateStorageUriToComposite(localStorageUri, newStorageUri);
            return updateStorageBackings();
         }
      }
      // OTHER uris that match neither branch, for example a non-SMB uri on Windows, are stored
      // unchanged.
      return updateStorageBackings();
   }

   public Phase phaseWaitForMount(URI remoteUri) {
      assert remoteUri != null;
      URI localMountStorageUri = null;
      try {
         localMountStorageUri = getFutureResult(MOUNT_REMOTE_FILE_SYSTEM_BACKING_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Mount remote file system backing {} for library {} failed.",
               remoteUri, libraryId, e.getCause());
         // When the mount fails, nothing has been written to the repository yet.
         return finish(ExceptionUtils.unwrap(e));
      }
      assert (localMountStorageUri != null);
      logger.debug("Library {}: remote file system backing {} is mounted as file storage backing {}.",
            getEntityIdAsUri(), remoteUri, localMountStorageUri);

      // The composite keeps both the local mount point and the remote uri in the stored backing.
      updateStorageUriToComposite(localMountStorageUri, remoteUri);
      return updateStorageBackings();
   }

   private void updateStorageUriToComposite(URI localStorageUri, URI remoteStorageUri) {
      // Mutates the first backing inside storageBackings in place, so the list later persisted
      // carries the composite uri.
      StorageBacking newStorageBacking = storageBackings.iterator().next();
      URI compositeStorageUri =
            StorageUtil.createCompositeStorageUri(localStorageUri, remoteStorageUri);
      newStorageBacking.setStorageUri(compositeStorageUri);
   }

   public Phase phaseUpdateDatastoreId() {
      StorageBacking newStorageBacking = storageBackings.iterator().next();
      // The GUID is added only when the id lacks one, so an already qualified id is not prefixed
      // twice.
      if (StorageBacking.Type.DATASTORE.equals(newStorageBacking.getType())
            && !ClsIdUtils.hasServerGuid(newStorageBacking.getDatastoreId())) {
         String datastoreId = ClsIdUtils.addServerGuid(
               newStorageBacking.getDatastoreId(), idUtilityService.getServerGuid());
         newStorageBacking.setDatastoreId(datastoreId);
      }

      return updateStorageBackings();
   }

   private Phase updateStorageBackings() {
      // Every branch of phaseBegin reaches this write, through phaseUpdateDatastoreId,
      // phaseWaitForMount or directly.
      libraryRepoUtil.updateStorages(libraryId, storageBackings);
      if (isZeroCopySubscribed) {
         // zero-copy subscribed libraries get no container folder
         logger.info("Skip creation of container folder for zero-copy subscribed library {}",
               libraryId);
         return finish();
      }
      return PHASES.phaseCreateStorageBackingsContainer();
   }

   public Phase phaseCreateStorageBackingsContainer() {
      // Folder creation is asynchronous; phaseCompletion waits for it and finishes with the
      // unwrapped cause if it fails.
      Future<Void> future = storageService.createLibraryContent(libraryId);
      registerFuture(CREATE_LIBRARY_FOLDER_FUTURE, future);
      return PHASES.phaseCompletion();
   }

   public Phase phaseCompletion() {
      try {
         getFutureResult(CREATE_LIBRARY_FOLDER_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Create container folder for library {} failed.", libraryId, e.getCause());
         return finish(ExceptionUtils.unwrap(e));
      }
      return finish();
   }

   @Override
   public void postSuccessAuditEvent(Void result) {
      // Only successful updates publish the library modification and record it for change data
      // capture.
      invSvcPublisher.queueModifyChange(libraryId, LibraryModel.class);
      changeDataCapturer.recordModify(libraryId, LibraryModel.class);
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      // no auditing for failures
   }
}
