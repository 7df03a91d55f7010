/*
 * Copies the files of a source library item into a destination library item by staging them in an
 * update session and committing that session asynchronously. phaseBegin reads the latest source
 * item data and finishes at once when it has no files. Otherwise it loads the source library,
 * records whether it is zero-copy subscribed, and requests a session on the destination item that
 * carries the source content version. phaseSessionCreateComplete reads the session id and adds one
 * file per source model, and phaseSessionCommitComplete reports the commit result. The session id
 * is shared state: phaseSessionCommitComplete deletes and clears it, and phaseFinally cancels and
 * deletes any session that is still set.
 */
package com.vmware.cl.storage.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.AsyncCommitService;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.storage.StoragePlugin;
import com.vmware.cl.storage.StorageProvider;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.LibraryUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
@PropagateCancelation
public class CopyLibraryItemFilesByTransferServiceActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerFactory.getLogger(CopyLibraryItemFilesByTransferServiceActivity.class);

   /**
    * Used only to name the next phase, and its arguments, in the values the phase methods return.
    */
   private static final CopyLibraryItemFilesByTransferServiceActivity PHASES =
         Phases.of(CopyLibraryItemFilesByTransferServiceActivity.class);

   /**
    * The key must match between the phase that registers the future and the phase that reads it.
    */
   private static final String COPY_BY_SESSION_COMMIT_FUTURE = "copy-by-session-commit-future";

   private static final String CREATE_SESSION_FUTURE = "create-session-future";

   @Autowired
   private StorageProvider storageProvider;
   
   @Autowired
   private LibraryRepository libraryRepository;
   
   @Autowired
   private LibraryItemRepositoryUtil libraryItemRepositoryUtil;

   @Autowired
   private LibraryItemRepository libraryItemRepository;
   
   @Autowired
   private UpdateSessionService updateSessionService;

   @Autowired
   private AsyncCommitService asyncCommitService;

   @Autowired
   private LibraryUtilityService libUtilityService;

   private URI srcLibraryId;

   private URI srcStorageUri;

   private URI srcLibraryItemId;

   private URI destLibraryItemId;
   
   private URI updateSessionId;

   /**
    * Set in phaseBegin; when true, copyBySessionCommit uses each file's href as the source instead
    * of asking the storage plugin for a download endpoint.
    */
   private boolean isZeroCopySubscribed = false;
   
   /**
    * Loaded in phaseBegin and reused by copyBySessionCommit for the error message arguments and
    * the stream-optimized flag.
    */
   private LibraryEntity srcLibraryModel;

   public CopyLibraryItemFilesByTransferServiceActivity() {
   }

   public CopyLibraryItemFilesByTransferServiceActivity(URI srcStorageUri, URI srcLibraryId, URI srcLibraryItemId,
         URI destLibraryItemId) {
      // The destination item id becomes the activity's entity id.
      super(ClsIdUtils.generateActivityHandle(), destLibraryItemId);
      this.srcLibraryId = srcLibraryId;
      this.srcStorageUri = srcStorageUri;
      this.srcLibraryItemId = srcLibraryItemId;
      this.destLibraryItemId = destLibraryItemId;
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public Phase phaseBegin() {
      // Checking cancellation first means no session is created once the activity is canceled.
      if (isCanceled()) {
         return finish(new CancellationException());
      }
      LibraryItemData srcItemData = libraryItemRepositoryUtil.getLatestData(srcLibraryItemId, true);
      List<FileModel> fileList = srcItemData.getFileModels();
      // With no files no session is requested, so updateSessionId stays null and phaseFinally has
      // nothing to clean up.
      if (fileList.size() == 0) {
         return finish();
      }
      srcLibraryModel = libraryRepository.findOne(srcLibraryId);
      isZeroCopySubscribed = libUtilityService.isZeroCopySubscribed(srcLibraryModel);
      // The source content version is passed as text, so content version 3 becomes "3".
      ListenableFuture<URI> createSessionFuture =
         updateSessionService.create(destLibraryItemId, null, true, false, 
                                    Long.toString(srcItemData.getVersionModel().getContentVersion()),
                                    Collections.emptyList());
      registerFuture(CREATE_SESSION_FUTURE, createSessionFuture);
      // The file list travels as a phase argument instead of a field.
      return PHASES.phaseSessionCreateComplete(fileList);

   }

   public Phase phaseSessionCreateComplete(List<FileModel> fileList) {
      if (isCanceled()) {
         return finish(new CancellationException());
      }

      // The id is stored before any files are added so that copyBySessionCommit can fail this
      // session when a backing is missing.
      updateSessionId = getUncheckedFutureResult(CREATE_SESSION_FUTURE);

      registerFuture(COPY_BY_SESSION_COMMIT_FUTURE, copyBySessionCommit(fileList));
      return PHASES.phaseSessionCommitComplete();
   }


   /**
    * Adds each source file to the session and returns the commit future. If a backing is missing,
    * the session is failed with the error text and a vAPI error is thrown, so no commit is
    * scheduled.
    */
   private ListenableFuture<?> copyBySessionCommit(List<FileModel> srcFileList) {

      for (FileModel srcFile : srcFileList) {
         TransferEndpoint srcEndpoint;
         StoragePlugin storagePlugin = storageProvider.getPluginForUri(srcStorageUri);
         if (isZeroCopySubscribed) {
            // no storage backings are created on an on-demand subscription
            srcEndpoint = new TransferEndpoint();
            srcEndpoint.setUri(srcFile.getHref());
         }
         else {
            try {
               // create a download endpoint on the source library item
               srcEndpoint =
                  storagePlugin.getDownloadEndpoint(srcStorageUri, srcLibraryId, srcLibraryItemId, 
                                                    srcFile.getUniqueName());
            } catch (ItemBackingNotFoundException e) {
               // The item name is looked up only to fill the message, whose arguments are item
               // name, item id, library name and library id.
               String srcLibraryItemName = libraryItemRepository.findNameById(srcLibraryItemId);
               NotAllowedInCurrentState ex = VapiErrorBuilder.build(NotAllowedInCurrentState.class, 
                                                  MessageKeys.invalid_library_item_backing_does_not_exist,
                       new Object[] {srcLibraryItemName, srcLibraryItemId, srcLibraryModel.getName(), srcLibraryId});
               logger.error(ex.getMessage(), e);
               updateSessionService.fail(updateSessionId, ex.getMessage());
               throw ex;
            } catch (LibraryBackingNotFoundException e) {
               NotAllowedInCurrentState ex = VapiErrorBuilder.build(NotAllowedInCurrentState.class, 
                                                            MessageKeys.invalid_library_backing_does_not_exist,
                                                            new Object[] {srcLibraryModel.getName(), srcLibraryId});
               logger.error(ex.getMessage(), e);
               updateSessionService.fail(updateSessionId, ex.getMessage());
               throw ex;
            } catch (StorageBackingNotFoundException e) {
               // Unlike the two cases above, the session failure text is written inline here and
               // the thrown error is ResourceInaccessible.
               logger.error("Cannot copy to destination library {} because the specified source storage backing "
                     + "{} cannot be found.", srcLibraryId, srcStorageUri, e);
               updateSessionService
                     .fail(updateSessionId, "Cannot find source storage backing " + srcStorageUri);
               throw VapiErrorBuilder.build(ResourceInaccessible.class, 
                                     MessageKeys.invalid_storage_backing_does_not_exist,
                                     new Object[] {srcStorageUri, srcLibraryId});
            }
         }
         // Name, size, version and generation number come from the source file model, and the
         // stream-optimized flag comes from the source library.
         updateSessionService.addFile(updateSessionId, srcFile.getName(), srcFile.getSize(), null,
                                      srcEndpoint, srcFile.getVersion(), srcFile.getGenerationNum(), 
                                      false, LibraryUtils.areDisksStoredStreamOptimized(srcLibraryModel), 
                                      false, false);
      }

      logger.debug("scheduling an async commit for session {} to copy library item {} to {}",
            updateSessionId, srcLibraryItemId, destLibraryItemId);

      // The result of this future is read in phaseSessionCommitComplete under
      // COPY_BY_SESSION_COMMIT_FUTURE.
      return asyncCommitService.waitForFilesAndCommit(updateSessionId);

   }

   public Phase phaseSessionCommitComplete() {
      if (isCanceled()) {
         return finish(new CancellationException());
      }

      // A failed commit surfaces as an ExecutionException whose unwrapped cause ends the activity.
      // The finally block deletes the session on both success and failure, tolerates an already
      // missing session, and nulls the id so phaseFinally does not delete it again.
      try {
         getFutureResult(COPY_BY_SESSION_COMMIT_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Copy to library item {} threw an exception", destLibraryItemId, e.getCause());
         return finish(ExceptionUtils.unwrap(e));
      } finally {
         // cleanup
         if (updateSessionId != null) {
            try{
               updateSessionService.delete(updateSessionId);
            } catch (SessionNotFoundException e) {
               logger.debug("Try to delete update session {}, but cannot found.", updateSessionId);
            }
            updateSessionId = null;
         }
      }
      logger.info("Transfer from library item {} to library item {} completed successfully.",
                  srcLibraryItemId.toString(), destLibraryItemId.toString());
      return finish();
   }
   
   @Override
   public Phase phaseFinally() {
      // The id is still set only when the commit phase never reached its cleanup, for example
      // after cancellation or after an error thrown while adding files.
      if (updateSessionId != null) {
         if (isCanceled()) {
            // cancel the update session when the activity was canceled before the copy finished
            updateSessionService.cancel(updateSessionId);
         }
         try{
            updateSessionService.delete(updateSessionId);
         } catch (SessionNotFoundException e) {
            logger.debug("Try to delete update session {}, but cannot found.", updateSessionId);
         }
         updateSessionId = null;
      }
      // Cleanup of this activity's session happens before the inherited finally handling.
      return super.phaseFinally();
   }

}
