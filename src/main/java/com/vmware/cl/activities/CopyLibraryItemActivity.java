/*
 * Copies a library item into a destination library as a cancelable task, run as a chain of phases.
 * phaseBegin gathers source and destination ids and names for audit events. phaseCreateLibraryItem
 * submits a child CreateLibraryItemActivity, whose resulting id becomes destLibraryItemId, and the
 * source tags are copied. phaseCopyItemFiles then starts the storage file copy that
 * phaseCompletion waits on. Both a successful and a failed copy save the destination item's size
 * and publish a modify change before finishing. On cancellation after the destination item exists,
 * phaseCancellationCleanup deletes it after a delay. phaseBegin depends on initTargetName having
 * already loaded srcItemModel.
 */
package com.vmware.cl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.tagging.TaggingService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
@PropagateCancelation
@CacheResult
/**
 * Async activity to copy a library item. Implements the {@link AuditableSimpleActivity}
 * interface.
 */
public class CopyLibraryItemActivity extends SimpleTaskActivity<String>
      implements AuditableSimpleActivity<String> {
   /**
    * Static logger
    */
   private static final Logger logger = LoggerFactory.getLogger(CopyLibraryItemActivity.class);

   private static final CopyLibraryItemActivity PHASES =
         Phases.of(CopyLibraryItemActivity.class);

   /**
    * Delay before the cleanup delete, converted to 10,000 ms in phaseCancellationCleanup.
    */
   private static final int DELETE_WAIT_TIME_IN_SECONDS = 10;

   /**
    * Future keys
    */
   private static final String CREATE_DEST_LIBRARY_ITEM_FUTURE = "create-item-future";

   /**
    * Key for the storage copy future, registered in phaseCopyItemFiles and read in
    * phaseCompletion.
    */
   private static final String COPY_FUTURE = "copy-future";

   /**
    * Key for the delete future, registered in phaseDeleteLibraryItem and read in
    * phaseCancellationComplete.
    */
   private static final String CLEANUP_FUTURE = "cleanup-future";

   /*
    * Domain specific details
    */
   @Autowired
   private LibraryRepository libraryRepository;

   @Autowired
   private LibraryItemVersionRepository libraryItemVersionRepository;

   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;

   @Autowired
   private InvSvcPublisher invSvcPublisher;

   @Autowired
   ChangeDataCapturer changeDataCapturer;

   @Autowired
   private StorageService storageService;

   @Autowired
   private TaggingService taggingService;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   @Autowired
   private IdUtilityService idUtilityService;

   /**
    * Caller's destination spec, changed in place by the phases: the name is trimmed, the type is
    * copied from the source item, and the id of the new item is set.
    */
   private ItemModel destItemCopySpec;

   /**
    * Set only by initTargetName; phaseBegin reads its library id, so that call must come first.
    */
   private LibraryItemModel srcItemModel;

   private URI srcLibraryItemId;

   private String srcLibraryItemName;

   private URI srcLibraryId;

   private String srcLibraryName;

   private URI destLibraryId;

   private String destLibraryName;

   /**
    * Stays null until the child create activity's result is read; phaseCancellationCleanup takes
    * null to mean nothing needs deleting.
    */
   private URI destLibraryItemId;

   private String destLibraryItemName;

   /**
    * Constructor required for re-hydration.
    */
   public CopyLibraryItemActivity() {
   }

   /**
    * @param activityHandle
    *           the activity handle
    * @param srcLibraryItemId
    *           the id of the library item to copy
    * @param destItemCopySpec
    *           the spec of the destination library item
    */
   public CopyLibraryItemActivity(String activityHandle, URI srcLibraryItemId,
         ItemModel destItemCopySpec) {
      // The task type string passed here matches the one getTaskType returns.
      super(URI.create(activityHandle), ClsIdUtils.generateId(),
            "com.vmware.content.LibraryItem.Copy", null);
      this.srcLibraryItemId = srcLibraryItemId;
      this.destItemCopySpec = destItemCopySpec;
   }

   @Override
   public void initTarget() {
      // The task target is the source item's managed reference, not the destination's.
      setTarget(idUtilityService.toLibraryItemMoref(srcLibraryItemId));
   }

   @Override
   public void initTargetName() {
      // Caches the source item model that phaseBegin later reads.
      this.srcItemModel = this.libraryItemValidator.checkLibraryItemExists(srcLibraryItemId);
      this.srcLibraryItemName = srcItemModel.getName();
      setTargetName(this.srcLibraryItemName);
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.LibraryItem.Copy";
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public Phase phaseBegin() {
      // Initialize all of the source and destination info that will be used in audits and events
      this.destLibraryItemName = this.destItemCopySpec.getName();
      this.srcLibraryId = this.srcItemModel.getLibraryId();
      this.srcLibraryName = libraryRepository.findOne(srcLibraryId).getName();
      this.destLibraryId = URI.create(destItemCopySpec.getLibraryId());
      // The destination library goes through the validator, and the entity it returns supplies the
      // library name for audit events.
      LibraryEntity destLibrary = libraryValidator.checkLibraryExists(destLibraryId);
      this.destLibraryName = destLibrary.getName();

      // Trim surrounding whitespace from the destination library item name
      this.destItemCopySpec.setName(this.destItemCopySpec.getName().trim());
      // destLibraryItemName was read before the trim, so audit events carry the name as given: "
      // foo " for an item that is created as "foo".
      return PHASES.phaseCreateLibraryItem();
   }

   public Phase phaseCreateLibraryItem() {
      // The source item's latest data supplies both the type copied into the spec and the item
      // path handed to the child create activity.
      LibraryItemData srcItemData = itemRepoUtil.getLatestData(srcLibraryItemId);
      ItemModel srcLibraryItem = itemRepoUtil.toLibraryItem(srcItemData);
      destItemCopySpec.setType(srcLibraryItem.getType());

      CreateLibraryItemActivity activity =
            new CreateLibraryItemActivity(getEntityId(), destItemCopySpec, null, 1L,
                  System.currentTimeMillis(), srcItemData.getItemModel().getItemPath());
      // Submit the activity using the executor and kick off the future
      ListenableFuture<String> createLibraryItemFuture = executor.submit(activity);
      // The future's result is the destination item id as a string, read in
      // phaseCreateLibraryItemResult under this key.
      registerFuture(CREATE_DEST_LIBRARY_ITEM_FUTURE, createLibraryItemFuture);

      return PHASES.phaseCreateLibraryItemResult();
   }

   public Phase phaseCreateLibraryItemResult() {
      // Each later result or copy phase checks for cancellation first, before reading futures or
      // touching storage.
      if (this.isCanceled()) {
         logger.debug(
               "CancellationRequest received: Phase: {}, srcLibraryItemId: {}",
               PHASES.phaseCreateLibraryItemResult(), this.srcLibraryItemId);
         return finish(new CancellationException());
      }
      try {
         String destItemUriAsStr = getFutureResult(CREATE_DEST_LIBRARY_ITEM_FUTURE);
         // URI.create throws IllegalArgumentException for a malformed id, and only
         // ExecutionException is caught below.
         this.destLibraryItemId = URI.create(destItemUriAsStr);
      } catch (ExecutionException e) {
         logger.error("Create dest library item from source item {} failed.", srcLibraryItemId,
               e.getCause());
         // When the create fails, the task ends here: no tags or files are copied and no size is
         // saved.
         return finish(ExceptionUtils.unwrap(e));

      }
      // Copy the DestItemId to the original spec
      destItemCopySpec.setId(destLibraryItemId.toString());

      // Copy the tags
      taggingService.set(this.destLibraryItemId, taggingService.get(this.srcLibraryItemId));

      // Tags are copied before the files, so the destination keeps the source tags even if the
      // file copy later fails.
      return PHASES.phaseCopyItemFiles();
   }

   public Phase phaseCopyItemFiles() {
      if (this.isCanceled()) {
         logger.debug(
               "CancellationRequest received: Phase: {}, srcLibraryItemId: {}, destLibraryItemId: {}",
               PHASES.phaseCopyItemFiles(), this.srcLibraryItemId, this.destLibraryItemId);
         return finish(new CancellationException());
      }
      logger.info("start copying library item files from item {} to item {}.", srcLibraryItemId,
            destLibraryItemId);
      // The source library comes from the source item model and the destination library from the
      // spec's library id, parsed again here as it was in phaseBegin.
      Future<?> future =
            storageService.copyLibraryItemFiles(srcLibraryId, srcLibraryItemId,
                  URI.create(destItemCopySpec.getLibraryId()), destLibraryItemId);

      logger.info("waiting for file transfers for copying library item from {} to {}.",
            srcLibraryItemId, destLibraryItemId);
      // Registered so that phaseCompletion can read the copy's outcome.
      registerFuture(COPY_FUTURE, future);
      return PHASES.phaseCompletion();
   }

   // phaseCancellationCleanup - deletes the destination library item, if one was created
   @Override
   public Phase phaseCancellationCleanup() {
      logger.info("Activity cancelled, performing cleanup...");
      // Null means cancellation came before the create result was read, so no item is deleted.
      // Otherwise the delete phase is scheduled 10 s (10,000 ms) later.
      if (this.destLibraryItemId == null) {
         return finish(new CancellationException());
      }

      // Delay the delete of the destination library item
      return PHASES.phaseDeleteLibraryItem().delayInMs(
            TimeUnit.SECONDS.toMillis(DELETE_WAIT_TIME_IN_SECONDS));
   }

   /**
    * Submits a separate delete activity for the destination item and hands its future to
    * phaseCancellationComplete.
    */
   public Phase phaseDeleteLibraryItem() {
      // Submit the DeleteLibraryItemActivity to remove all of the data left behind
      DeleteLibraryItemActivity deleteLibItem = new DeleteLibraryItemActivity(destLibraryItemId);
      ListenableFuture<?> future = executor.submit(deleteLibItem);
      registerFuture(CLEANUP_FUTURE, future);

      return PHASES.phaseCancellationComplete();
   }

   public Phase phaseCancellationComplete() {
      try {
         // A NotFound cause means the item is already gone and counts as done. Any other cause is
         // rethrown, so this phase fails instead of finishing as a cancellation.
         getUncheckedFutureResult(CLEANUP_FUTURE);
      } catch (UncheckedExecutionException e) {
         Throwable cause = e.getCause();
         if (cause instanceof NotFound) {
            logger.debug("Library item {} already deleted, continuing with cleanup.",
                  destLibraryItemId);
         } else {
            throw e;
         }
      }

      // Once cleanup completes, the task outcome is a CancellationException.
      return finish(new CancellationException());
   }

   public Phase phaseCompletion() {
      // A finished copy is still reported as canceled if cancellation came first, and then no size
      // is saved and no change is published.
      if (this.isCanceled()) {
         logger.debug(
               "CancellationRequest received: Phase: {}, srcLibraryItemId: {}, destLibraryItemId: {}",
               PHASES.phaseCompletion(), this.srcLibraryItemId, this.destLibraryItemId);
         return finish(new CancellationException());
      }

      try {
         // The result value is ignored; only whether the file copy succeeded or failed matters.
         getFutureResult(COPY_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.info("library item copy from {} to {} failed.", srcLibraryItemId, destLibraryItemId,
               cause);

         // Even a failed copy saves the destination item's size and publishes a modify change,
         // then the task fails with the copy's cause.
         return finishWithFailure(destLibraryItemId, cause);
      }
      logger.info("library item copy from {} to {} complete.", srcLibraryItemId, destLibraryItemId);
      return finishWithSucess(destLibraryItemId);
   }

   /**
    * Save the library item size, notify inventory service, record the change in change log and
    * return destLibItemId.
    *
    * @param destLibItemId
    *           the id of the destination library item
    * @return vapi phase
    */
   private Phase finishWithSucess(URI destLibItemId) {
      // The size is saved first, and only then is the change queued for the inventory service and
      // recorded in the change log.
      saveLibraryItemSize(destLibItemId);
      invSvcPublisher.queueModifyChange(destLibItemId, ItemModel.class);
      changeDataCapturer.recordModify(destLibItemId, ItemModel.class);
      return finish(destLibItemId.toString());
   }

   private Phase finishWithFailure(URI destLibItemId, Throwable e) {
      saveLibraryItemSize(destLibItemId);
      invSvcPublisher.queueModifyChange(destLibItemId, ItemModel.class);
      changeDataCapturer.recordModify(destLibItemId, ItemModel.class);
      return finish(e);
   }

   /**
    * Recomputes the size of the item's latest version through itemRepoUtil and saves that version.
    * When no latest data exists it throws NotFound, which replaces both the success and the
    * copy-failure outcome.
    */
   private void saveLibraryItemSize(URI libraryItemId) {
      LibraryItemData data = itemRepoUtil.getLatestData(libraryItemId);
      if (data == null) {
         logger.error("source library item {} is not found", libraryItemId);
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found,
               libraryItemId.toString());
      }
      LibraryItemVersionModel destLibraryItemModel = data.getVersionModel();
      destLibraryItemModel.setSize(itemRepoUtil.getLibraryItemSize(destLibraryItemModel.getId()));
      libraryItemVersionRepository.save(destLibraryItemModel);
   }

   /*
    * Auditing implementations
    */
   @Override
   public void postSuccessAuditEvent(String result) {
      // Success event only supported for copy library item
      postEvent(ContentLibraryEventHelper.EventConstants.COPY_LIBRARY_ITEM);
   }

   /**
    * Only the event type differs from the success audit path.
    */
   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      // Fail event only supported for copy library item
      postEvent(ContentLibraryEventHelper.EventConstants.COPY_LIBRARY_ITEM_FAIL);
   }

   /**
    * Posts the copy library item event.
    *
    * @param eventType
    *           the type of the event to post
    */
   private void postEvent(ContentLibraryEventHelper.EventConstants eventType) {
      // The task's managed reference comes from the hook state stored under the TASK_MOREF key.
      eventHelper.postCopyLibraryItemEvent(eventType, destLibraryItemId, destLibraryItemName,
            destLibraryId, destLibraryName, srcLibraryItemId, srcLibraryItemName, srcLibraryId,
            srcLibraryName, (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF
                  .toString()));
   }
}
