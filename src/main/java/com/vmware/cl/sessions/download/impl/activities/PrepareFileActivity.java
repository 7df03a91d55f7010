/*
 * Makes sure one file of a download session is staged for HTTP download, as a sequence of phases
 * that the activity toolkit runs and reschedules. phaseBegin loads the session, library and file.
 * If the library is not zero-copy subscribed and the file is on disk, it goes straight to
 * updateTransferAndDownloadSessions, which adds a transfer item and then polls
 * phaseWaitForFileTransfer. Otherwise it submits a library item sync and polls
 * phaseWaitForSyncAndRenewLease until the sync future is done. phaseSyncLibraryItemResult then
 * either fails the session or continues to the transfer step. isZeroCopySubscribed and
 * libraryStorageUri are set once in phaseBegin, and later phases and createTransferItem rely on
 * them.
 */
package com.vmware.cl.sessions.download.impl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.SyncLibraryItemActivity;
import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.impl.VapiUtils;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.sessions.download.DownloadSessionFile;
import com.vmware.cl.sessions.download.DownloadSessionInfo;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.sessions.download.DownloadSessionState;
import com.vmware.cl.sessions.download.impl.DownloadSessionFileImpl;
import com.vmware.cl.sessions.download.impl.DownloadSessionInfoImpl;
import com.vmware.cl.sessions.download.impl.InternalDownloadSessionService;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.utils.file.FileUtils;
import com.vmware.cl.utils.transfer.TransferUtils;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * This activity is responsible to make a file be in local storage. If the file is not on disk or the library is
 * zero-copy subscribed, it will sync the Library Item first.
 */
@TransientActivity
public class PrepareFileActivity extends SimpleActivity<Void> {
   /**
    * Used only to name the next phase to schedule, as in
    * PHASES.phaseWaitForFileTransfer().delayInMs(...); every phase method returns such a Phase or
    * a finish() result.
    */
   private static final PrepareFileActivity PHASES = Phases.of(PrepareFileActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(PrepareFileActivity.class);

   /**
    * Key that links registerFuture in phaseWaitForSyncAndRenewLease to getFutureResult in
    * phaseSyncLibraryItemResult; both calls must use the same key or the result cannot be read
    * back.
    */
   private static final String SYNC_LIB_ITEM_FUTURE = "sync-library-item-future";

   /**
    * Delay between transfer state checks in phaseWaitForFileTransfer, and before the first check
    * after the item is added.
    */
   private static final long CHECK_TRANSFER_DELAY_MS = 5000L;

   /**
    * Delay between sync checks; each check that finds the sync still running also renews the
    * session lease, so the lease is renewed about every 5 s.
    */
   private static final long CHECK_SYNC_DELAY_MS = 5000L;

   // The interval for which the preparation process delays the successful completion of the PhaseWaitForFileTransfer
   // phase because the transfer endpoint might still not be ready.
   private static final long CHECK_DOWNLOAD_ENDPOINT_DELAY_MS = 500L;

   /**
    * libRepo and libraryRepository share a type; libRepo serves the library loads and one name
    * lookup, and libraryRepository is used only for the item-backing error message.
    */
   @Autowired
   private LibraryRepository libRepo;

   @Autowired
   @Qualifier("clTransferService")
   private TransferService transferService;

   @Autowired
   private InternalDownloadSessionService internalDownloadSessionService;

   @Autowired
   private DownloadSessionService downloadSessionService;

   @Autowired
   private SimpleActivityExecutor activityExecutor;

   @Autowired
   private StorageService storageService;

   @Autowired
   private LibraryUtilityService libUtilityService;

   @Autowired
   private LibraryRepository libraryRepository;

   @Autowired
   private LibraryItemRepository libraryItemRepository;

   /**
    * fileId, fileName and calculateChecksum are set only by the four-argument constructor. fileId
    * finds the FileModel, fileName keys the session file and the transfer item, and
    * calculateChecksum switches on SHA-1 for the transfer.
    */
   private URI fileId;
   private String fileName;
   private boolean calculateChecksum;

   /**
    * The transient fields are left out of Java serialization, which is why fileModel is reloaded
    * by loadFileModel in every phase that reads it.
    */
   private transient FileModel fileModel;
   /**
    * Set only by syncLibraryItem; phaseWaitForSyncAndRenewLease asserts it is present.
    */
   private transient ListenableFuture<Void> syncFuture;
   /**
    * Not transient, so the value decided in phaseBegin is the one that later phases and
    * createTransferItem see. It is not recomputed after a sync.
    */
   private boolean isZeroCopySubscribed;
   /**
    * Read only to build the ResourceInaccessible error when the storage backing is missing.
    */
   private URI libraryStorageUri;

   @Autowired
   private FileRepository fileRepository;

   /**
    * Zero-arg constructor required by framework
    */
   public PrepareFileActivity() {
      // do nothing
   }

   public PrepareFileActivity(URI sessionId, URI fileId, String fileName, boolean calculateChecksum) {
      // The handle combines session and file IDs, for example "prepare-" + sessionId + "-" +
      // fileId, before ClsIdUtils makes it unique. The session ID becomes the entity ID that every
      // phase reads back through getEntityIdAsUri.
      super(ClsIdUtils.generateUniqueActivityHandle("prepare-" + sessionId + "-" + fileId), sessionId);
      this.fileId = fileId;
      this.fileName = fileName;
      this.calculateChecksum = calculateChecksum;
   }

   @Override
   public Phase phaseBegin() {
      URI sessionId = getEntityIdAsUri();
      DownloadSessionInfoImpl session = internalDownloadSessionService.getSession(sessionId);
      LibraryEntity libraryModel = this.loadLibraryModel(session.getLibraryId());

      assert libraryModel != null;

      // All file models of a library share the same storage URI.
      libraryStorageUri = libraryModel.getStorages().iterator().next().getStorageUri();
      isZeroCopySubscribed = libUtilityService.isZeroCopySubscribed(libraryModel);
      fileModel = this.loadFileModel(session);

      // Two cases. A non-zero-copy library with the file on disk goes to the transfer step at
      // once. A zero-copy subscribed library, or a file not on disk, goes through a sync first,
      // even when the file is present.
      if (!isZeroCopySubscribed && fileModel.isOnDisk()) {
         logger.debug("file {} is already on disk, adding it to the transfer session for download session {}",
               fileModel.getName(), sessionId);
         return this.updateTransferAndDownloadSessions();
      }
      logger.debug("file {} is not on disk and needs to be retrieved for download session {}",
            fileModel.getName(), sessionId);
      return this.syncLibraryItem();
   }

   /**
    * Polling phase that ends when the transfer source has left the in-progress state and the
    * session file has a download endpoint. Most exits finish successfully, including a removed
    * session, a missing transfer session and a transfer that is not found.
    */
   public Phase phaseWaitForFileTransfer() {
      try {
         DownloadSessionInfoImpl session = internalDownloadSessionService.getSession(this.getEntityIdAsUri());
         URI transferUri = session.getTransferSessionId();
         // Without a transfer session there is nothing to wait on, so the activity ends
         // successfully without preparing the file.
         if (transferUri == null) {
            logger.warn("download session {} doesn't have a transfer session, ignoring preparation of file {}",
                  this.getEntityId(), fileName);
            return finish();
         }
         try {
            TransferItemState itemState = transferService.getItemState(transferUri.toString(), fileName);
            // Any status that TransferUtils.isInProgress rejects ends the transfer wait. The
            // endpoint check below can still delay completion.
            if (!TransferUtils.isInProgress(itemState.getSource().getStatus())) {
               logger.debug("file {} was prepared successfully as part of download session {}", fileName,
                     getEntityId());
               // Check if the file download endpoint is ready.
               DownloadSessionFile sessionFile = internalDownloadSessionService.getFile(this.getEntityIdAsUri(),
                     fileName);
               // The endpoint may appear shortly after the transfer stops, so the wait re-polls at
               // the shorter 500 ms interval instead of the 5 s transfer interval.
               if (sessionFile.getDownloadEndpoint() == null) {
                  logger.debug("waiting {} ms for download endpoint to be ready", CHECK_DOWNLOAD_ENDPOINT_DELAY_MS);
                  return PHASES.phaseWaitForFileTransfer().delayInMs(CHECK_DOWNLOAD_ENDPOINT_DELAY_MS);
               }
               assert sessionFile.getDownloadEndpoint() != null;
               return finish();
            }
            return PHASES.phaseWaitForFileTransfer().delayInMs(CHECK_TRANSFER_DELAY_MS);
         } catch (NotFound found) {
            logger.error("transfer session {} not found when waiting for download session {} file {} to be prepared",
                  transferUri, getEntityId(), fileName);
            // TODO should we fail the file?
            return finish(); // this will cause the activity to finish successfully
         }
      } catch (SessionNotFoundException e) {
         logger.debug("download session {} was removed, stopping current preparation of file {}",
               this.getEntityId(), fileName);
         return finish();
      }

   }

   /**
    * The order matters. The session file size is recorded first. createTransferItem then validates
    * the storage backing and may fail the session and throw before anything is added. Only after
    * that is the item added to the transfer session.
    */
   private Phase updateTransferAndDownloadSessions() {
      URI sessionId = getEntityIdAsUri();
      DownloadSessionInfoImpl session = internalDownloadSessionService.getSession(sessionId);

      updateSessionFileSize(session);

      TransferItem item = createTransferItem(session, fileModel, calculateChecksum);

      // The session's transfer session ID is dereferenced here without the null check that
      // phaseWaitForFileTransfer makes.
      transferService.addItems(session.getTransferSessionId().toString(), Collections.singletonList(item),
            VapiUtils.getInvocationConfigForOpId());

      return PHASES.phaseWaitForFileTransfer().delayInMs(CHECK_TRANSFER_DELAY_MS);
   }

   private Phase syncLibraryItem() {
      DownloadSessionInfo session = internalDownloadSessionService.getSessionInfo(this.getEntityIdAsUri());
      SyncLibraryItemActivity syncItemActivity = new SyncLibraryItemActivity(session.getLibraryItemId(), true);
      // The sync runs asynchronously on the executor. Only the future is kept, and the wait phase
      // polls it.
      syncFuture = activityExecutor.<Void>submit(syncItemActivity);
      return PHASES.phaseWaitForSyncAndRenewLease().delayInMs(CHECK_SYNC_DELAY_MS);
   }

   public Phase phaseWaitForSyncAndRenewLease() {
      assert syncFuture != null;

      URI sessionId = getEntityIdAsUri();
      DownloadSessionInfoImpl sessionInfo = internalDownloadSessionService.getSession(sessionId);
      // The file model is reloaded on each poll so that a file the sync has already written to
      // disk is seen before the future completes.
      fileModel = this.loadFileModel(sessionInfo);
      // We have 2 scenarios:
      // 1. The library subscription has changed so the library is no longer zero copy. We need to add this file to
      // the transfer session.
      // 2. This is an on-demand sync so the repeating sync and on demand sync are racing to download this file. We
      // just need to wait for the on demand sync to finish instead of waiting for a repeating sync.
      if (!isZeroCopySubscribed && fileModel.isOnDisk()) {
         return updateTransferAndDownloadSessions();
      }
      // The future is registered instead of being read here, so that its result, or the failure of
      // the async activity, is taken in the next phase through getFutureResult.
      if (syncFuture.isDone()) {
         // the result, including a possible failure of the async activity, is read in the next phase
         this.registerFuture(SYNC_LIB_ITEM_FUTURE, syncFuture);
         return PHASES.phaseSyncLibraryItemResult();
      }
      // If the download session never registered any files no one will renew its lease so it will be garbage
      // collected and on-demand subscription will fail.
      DownloadSessionInfoImpl session = internalDownloadSessionService.getSession(this.getEntityIdAsUri());
      // Renewing on every poll keeps the session from being collected while the sync runs.
      internalDownloadSessionService.renewLease(session);

      return PHASES.phaseWaitForSyncAndRenewLease().delayInMs(CHECK_SYNC_DELAY_MS);
   }

   public Phase phaseSyncLibraryItemResult() {
      URI sessionId = getEntityIdAsUri();
      DownloadSessionInfoImpl session = internalDownloadSessionService.getSession(sessionId);
      try {
         // A failed sync surfaces as ExecutionException. This file's preparation is failed first,
         // then the whole session is failed, and the activity finishes with the unwrapped cause.
         this.getFutureResult(SYNC_LIB_ITEM_FUTURE);
         logger.debug("force sync of library item for download session {} has finished", this.getEntityId());
      } catch (ExecutionException e) {
         // If we fail to sync the library item then the download session cannot be completed: fail it.
         logger.error("failed to sync library item content for download session {}", getEntityId(), e.getCause());
         // Early fail remaining files
         internalDownloadSessionService.failFilePrepare(sessionId, fileName,
               "Failed to retrieve the source content for this file.");
         downloadSessionService.fail(sessionId,
               "Failed to retrieve library item source content for this download session.");
         return finish(ExceptionUtils.unwrap(e));
      }
      // We have 2 scenarios:
      // 1. The library subscription has changed so the library is no longer zero copy. We need to add this file to
      // the transfer session.
      // 2. The sync was on-demand and it downloaded this file as part of the library item.
      // Either way, at this point the file must be on disk.
      fileModel = this.loadFileModel(session);
      // After a successful sync, either the file was downloaded with the item or the library is
      // treated as a normal one; the transfer step needs a file on disk in both cases.
      assert fileModel.isOnDisk();
      return updateTransferAndDownloadSessions();
   }

   /**
    * Records on the session file the size that FileUtils derives from the current fileModel and
    * library, so fileModel must be loaded before this runs. The cast assumes the session holds
    * DownloadSessionFileImpl instances.
    */
   private void updateSessionFileSize(DownloadSessionInfoImpl session) {
      DownloadSessionFileImpl sessionFile = (DownloadSessionFileImpl) session.getFile(fileName);
      assert sessionFile != null;
      LibraryEntity libraryModel = libRepo.findOne(session.getLibraryId());
      Long fileDownloadSize = FileUtils.getFileDownloadSize(fileModel, libraryModel);
      sessionFile.setActualSizeInBytes(fileDownloadSize);
   }

   /**
    * Logs success and ends the activity; this file itself schedules no move to this phase.
    */
   public Phase phaseComplete() {
      logger.debug("preparation of file {} as part of download session {} is done successfully", fileName,
            getEntityId());
      return finish();
   }

   /**
    * Builds the transfer item that copies the file from its href to the HTTP-served targets. For
    * non-zero-copy libraries it first checks that the storage backing exists.
    */
   private TransferItem createTransferItem(DownloadSessionInfo session, FileModel fileModel,
      boolean calculateChecksum) {
      String fileName = fileModel.getName();
      TransferItem item = new TransferItem();
      URI libraryId = session.getLibraryId();
      if (!isZeroCopySubscribed) {
         // Check early if the library contains a storage backing corresponding to the file.
         try {
            // The returned endpoint is discarded. The call is made only so that a missing item,
            // library or storage backing raises its exception here.
            storageService.getDownloadEndpoint(libraryId, session.getLibraryItemId(), fileModel.getUniqueName());
         } catch (ItemBackingNotFoundException ex) {
            String libraryItemName = libraryItemRepository
                  .findNameById(session.getLibraryItemId());
            String libraryName = libraryRepository.findNameById(libraryId);
            NotAllowedInCurrentState error =
                  VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                        MessageKeys.invalid_library_item_backing_does_not_exist,
                        libraryItemName, session.getLibraryItemId(),
                        libraryName, libraryId);
            logger.error(error.getMessage(), ex);
            // Each backing error fails the file and the session only while the session is ACTIVE.
            // The error is thrown in every case, so callers such as the phase methods see the
            // failure whatever the session state.
            if (DownloadSessionState.ACTIVE == session.getState()) {
               // Early fail remaining files
               internalDownloadSessionService.failFilePrepare(session.getId(), fileName,
                     error.getMessage());
               downloadSessionService.fail(session.getId(), error.getMessage());
            }
            throw error;
         } catch (LibraryBackingNotFoundException ex) {
            String libraryName = libRepo.findNameById(libraryId);
            NotAllowedInCurrentState error =
                  VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                        MessageKeys.invalid_library_backing_does_not_exist,
                        libraryName, libraryId);
            logger.error(error.getMessage(), ex);
            if (DownloadSessionState.ACTIVE == session.getState()) {
               // Early fail remaining files
               internalDownloadSessionService.failFilePrepare(session.getId(), fileName,
                     error.getMessage());
               downloadSessionService.fail(session.getId(), error.getMessage());
            }
            throw error;
         } catch (StorageBackingNotFoundException e) {
            if (DownloadSessionState.ACTIVE == session.getState()) {
               // Early fail remaining files
               internalDownloadSessionService.failFilePrepare(session.getId(), fileName,
                     "The library storage backing of this file is unavailable.");
               downloadSessionService.fail(session.getId(), "Failed to retrieve library item source content for "
                     + "this download session due to storage backing unavailable.");
            }
            // A missing storage backing becomes ResourceInaccessible, while missing item or
            // library backings become NotAllowedInCurrentState.
            throw VapiErrorBuilder.build(ResourceInaccessible.class,
                  MessageKeys.invalid_storage_backing_does_not_exist,
                  libraryStorageUri, libraryId);
         }
      }
      assert fileModel.getHref() != null;
      TransferEndpoint endpoint = new TransferEndpoint();
      endpoint.setUri(fileModel.getHref());
      item.setSource(endpoint);
      item.setTargets(TransferUtils.getHttpServedEndpointList());
      LibraryEntity currentLibrary = this.loadLibraryModel(libraryId);
      // A null optimized-remote-publish flag counts as false, since Boolean.TRUE.equals(null) is
      // false.
      boolean isOptimizedForRemotePublish = Boolean.TRUE.equals(currentLibrary.getOptimizedRemotePublish());
      item.setType(TransferUtils.getTransferItemType(fileName, isOptimizedForRemotePublish));
      item.setName(fileName);
      // The checksum algorithm is set only when requested; otherwise the item carries none.
      if (calculateChecksum) {
         item.setChecksumAlgorithm("SHA-1");
      }
      return item;
   }

   private LibraryEntity loadLibraryModel(URI libraryId) {
      return libRepo.findOne(libraryId);
   }

   /**
    * Looks the file up by fileId and throws a RuntimeException naming the library item if it is
    * gone. The assert that the stored name equals fileName runs only when assertions are enabled.
    */
   private FileModel loadFileModel(DownloadSessionInfoImpl session) {
      FileModel fileModel = fileRepository.findOne(fileId);
      if (fileModel == null) {
         throw new RuntimeException("file " + fileName + " can't be found in library item " + session
               .getLibraryItemId());
      }
      assert fileModel.getName().equals(this.fileName);
      return fileModel;
   }

}
