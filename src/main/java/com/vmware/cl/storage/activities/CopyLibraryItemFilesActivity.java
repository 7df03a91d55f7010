/*
 * Copies every file of a source library item's latest version into a destination item, as a
 * cancelable activity that runs in phases. It first opens a download session on the source item
 * and asks that session to prepare each latest file, keeping one future per file under the file's
 * unique name. Once those futures have completed, it picks a child activity. The storage plugin
 * copies directly only when both storage URIs share a scheme, the plugin reports it can copy
 * between them, and disk copy optimization is off; in every other case the transfer service
 * activity runs. The finally phase deletes the download session whatever the outcome.
 */
package com.vmware.cl.storage.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.storage.StoragePlugin;
import com.vmware.cl.storage.StorageProvider;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.GlobalConfigPropertiesUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Copy a list of files from one library item backing to another.
 */
@PropagateCancelation
@TransientActivity
public class CopyLibraryItemFilesActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(CopyLibraryItemFilesActivity.class);

   /**
    * Phase handle: each phase returns a call on this handle to choose the method that runs next.
    */
   private static final CopyLibraryItemFilesActivity PHASES =
         Phases.of(CopyLibraryItemFilesActivity.class);

   /**
    * Key of the child copy activity's future, registered in phaseCopyFiles and read in
    * phaseCopyFilesComplete.
    */
   private static final String COPY_ITEM_FILES_FUTURE = "copy-item-files-future";
   /**
    * Key of the session creation future; the per-file prepare futures use file unique names
    * instead.
    */
   private static final String CREATE_SESSION_FUTURE = "create-session-future";

   @Autowired
   private GlobalConfigPropertiesUtils globalConfigPropertiesUtils;
   @Autowired
   private StorageProvider storageProvider;
   @Autowired
   private LibraryRepository libraryRepository;
   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;
   @Autowired
   private DownloadSessionService downloadSessionService;
   @Autowired
   private SimpleActivityExecutor executor;

   private URI srcLibraryId;
   private URI srcStorageUri;
   private URI srcLibraryItemId;
   private URI destLibraryId;
   private URI destStorageUri;
   private URI destLibraryItemId;
   /**
    * Set once the session exists. phaseFinally deletes the session only when this is non-null and
    * then clears it, so the session is deleted at most once.
    */
   private URI downloadSessionId;

   public CopyLibraryItemFilesActivity() {
   }

   public CopyLibraryItemFilesActivity(URI srcStorageUri, URI srcLibraryId, URI srcLibraryItemId,
         URI destStorageUri, URI destLibraryId, URI destLibraryItemId) {
      // A freshly generated handle and the destination item id go to the base class.
      super(ClsIdUtils.generateActivityHandle(), destLibraryItemId);
      this.srcLibraryId = srcLibraryId;
      this.srcStorageUri = srcStorageUri;
      this.srcLibraryItemId = srcLibraryItemId;
      this.destLibraryId = destLibraryId;
      this.destStorageUri = destStorageUri;
      this.destLibraryItemId = destLibraryItemId;
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public Phase phaseBegin() {
      LibraryEntity libraryModel = libraryRepository.findOne(srcLibraryId);
      // Checked only when assertions are enabled; the entity is not used further.
      assert libraryModel != null;

      // Opens a download session on the source item; the session id arrives through the future
      // read in the next phase.
      ListenableFuture<URI> createSessionFuture =
            downloadSessionService.create(srcLibraryItemId, null, false, true);
      registerFuture(CREATE_SESSION_FUTURE, createSessionFuture);
      return PHASES.phaseWaitForCreateSession();
   }

   /**
    * Waits for create download session operation to complete then prepare the download file
    */
   public Phase phaseWaitForCreateSession() {
      // The id is stored before any file is prepared, so phaseFinally can remove the session even
      // if a later step fails.
      downloadSessionId = this.<URI> getUncheckedFutureResult(CREATE_SESSION_FUTURE);

      List<FileModel> srcFiles = itemRepoUtil.getLatestFiles(srcLibraryItemId);
      for (FileModel srcFile : srcFiles) {
         ListenableFuture<?> future =
               downloadSessionService.prepareFile(downloadSessionId, srcFile.getName(), false, false);
         // Each prepare future is keyed by the file's unique name, so a failure can be logged with
         // that name in phaseCopyFiles.
         registerFuture(srcFile.getUniqueName(), future);
      }
      return PHASES.phaseCopyFiles();
   }

   public Phase phaseCopyFiles() {
      if (isCanceled()) {
         return finish(new CancellationException());
      }

      // Wait for prepare file to complete
      for (final String uniqueFileName : getCompletedFutures()) {
         // The first failed future ends the activity with the unwrapped cause, before any copy
         // activity is started.
         try {
            getFutureResult(uniqueFileName);
         } catch (ExecutionException e) {
            logger.error("Failed to prepare file {} copy library item from {} to {} failed.",
                  uniqueFileName, srcLibraryItemId, destLibraryItemId, e.getCause());
            return finish(ExceptionUtils.unwrap(e));
         }
      }

      boolean useDiskCopyOptimization = globalConfigPropertiesUtils.isClsDiskCopyOptimizationEnabled();
      // Defaults to the transfer service. It is cleared only when both URIs share a scheme and the
      // source plugin's canCopy returns true.
      boolean requireTransferService = true;
      String srcStorageScheme = srcStorageUri.getScheme();
      if (srcStorageScheme.equals(destStorageUri.getScheme())) {
         StoragePlugin storagePlugin = storageProvider.getPluginForUri(srcStorageUri);
         if (storagePlugin.canCopy(srcStorageUri, destStorageUri)) {
            requireTransferService = false;
         }
      }

      // Example: with optimization off and requireTransferService false, the storage plugin is
      // used; with optimization on, the transfer service is used even when the plugin could copy.
      if (useDiskCopyOptimization || requireTransferService) {
         // Either disk copy optimization is enabled or the storage plugin cannot
         // copy between the source and destination storage.
         // Use transfer service generally
         CopyLibraryItemFilesByTransferServiceActivity copyByTransferServiceActivity =
               new CopyLibraryItemFilesByTransferServiceActivity(srcStorageUri, srcLibraryId,
                     srcLibraryItemId, destLibraryItemId);
         // The transfer service child is not given the destination storage or library; the storage
         // plugin child below receives both.
         registerFuture(COPY_ITEM_FILES_FUTURE, executor.submit(copyByTransferServiceActivity));
      } else {
         // Disk copy optimization is disabled by global config and the storage plugin
         // can copy between the source and destination storage, use storage plugin directly.
         CopyLibraryItemFilesByStoragePluginActivity copyByStoragPluginActivity =
               new CopyLibraryItemFilesByStoragePluginActivity(srcStorageUri, srcLibraryId,
                     srcLibraryItemId, destStorageUri, destLibraryId, destLibraryItemId);
         registerFuture(COPY_ITEM_FILES_FUTURE, executor.submit(copyByStoragPluginActivity));
      }

      return PHASES.phaseCopyFilesComplete();
   }

   public Phase phaseCopyFilesComplete() {
      // Cancellation is checked again before the child's result is read.
      if (isCanceled()) {
         return finish(new CancellationException());
      }

      try {
         getFutureResult(COPY_ITEM_FILES_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Copy library item files from {} to {} failed.", srcLibraryItemId,
               destLibraryItemId, e.getCause());
         return finish(ExceptionUtils.unwrap(e));
      }

      return finish();
   }

   @Override
   public Phase phaseFinally() {
      // Delete download session after copy library item files on the fly.
      if (downloadSessionId != null) {
         try {
            // Blocks until the delete completes. A missing session counts as already deleted; any
            // other failure, including an interrupt whose cause is not that exception, is rethrown
            // unchecked.
            downloadSessionService.delete(downloadSessionId).get();
         } catch (ExecutionException | InterruptedException e) {
            if (!(e.getCause() instanceof SessionNotFoundException)) {
               throw new RuntimeException(e);
            }
            logger.debug("Try to delete download session {}, but cannot found.", downloadSessionId);
         }
         downloadSessionId = null;
      }
      return super.phaseFinally();
   }

}
