/*
 * Deletes a library as a chain of task phases. It first deletes the storage backings
 * asynchronously, then submits one item-deletion activity per item in batches of ten until no more
 * item IDs are returned. Once all item deletions have completed, it removes tags and metadata,
 * ignoring any failure. If the VMTX_SYNC feature is on and the library is published, it also
 * deletes each subscription. Futures are registered under keys, and later phases read every
 * completed future, ending the task on the first failure. The library and its storage record are
 * removed last, and the success audit publishes the deletion to the inventory service and change
 * data capture.
 */
package com.vmware.cl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.metadata.MetadataService;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.cl.tagging.TaggingService;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.LibraryModel;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * Task activity whose entity ID is the library being deleted; success and failure are reported
 * through audit events.
 */
public class DeleteLibraryActivity extends SimpleTaskActivity<Void> implements
         AuditableSimpleActivity<Boolean> {

   private static final Logger logger = LoggerFactory.getLogger(DeleteLibraryActivity.class);

   private static final DeleteLibraryActivity PHASES = Phases.of(DeleteLibraryActivity.class);

   private static final String DELETE_STORAGE_BACKING_FUTURE = "delete-storage-backing-future";
   /**
    * Upper bound on how many item IDs are fetched and submitted for deletion in one pass of
    * phaseDeleteLibraryItems.
    */
   private static final int DELETE_LIBRARY_ITEM_BATCH_SIZE = 10;

   @Autowired
   private LibraryRepository libraryRepo;
   @Autowired
   private LibraryRepositoryUtil libraryRepoUtil;
   @Autowired
   private LibraryItemRepository libraryItemRepo;
   @Autowired
   private InvSvcPublisher invSvcPublisher;
   @Autowired
   private ChangeDataCapturer changeDataCapturer;
   @Autowired
   private LibraryValidator libraryValidator;
   @Autowired
   private ContentLibraryEventHelper eventHelper;
   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private IdUtilityService idUtilityService;
   @Autowired
   private TaggingService taggingService;
   @Autowired
   private MetadataService metadataService;
   @Autowired
   private LibraryUtilityService libUtilityService;
   @Autowired
   private SubscriptionRepository subscriptionRepository;
   @Autowired
   private FeatureManager featureManager;

   private URI libraryId;
   private LibraryEntity libraryModel;
   private String libraryName;
   private boolean isZeroCopySubscribed;
   /**
    * Passed on to each subscription deletion so it runs with the caller's execution context.
    */
   private ExecutionContext executionContext;

   public DeleteLibraryActivity() {
   }

   /**
    * Task constructor
    * 
    * @param handle
    *           invocation handle
    * @param libraryId
    *           resource ID
    */
   public DeleteLibraryActivity(URI handle, URI libraryId, ExecutionContext executionContext) {
      // The library ID doubles as the task entity ID.
      super(handle, libraryId, "com.vmware.content.Library.Delete", null);
      this.libraryId = libraryId;
      this.executionContext = executionContext;
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.Library.Delete";
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryMoref(libraryId));
   }

   @Override
   public void initTargetName() {
      // libraryModel loaded here is used later for the zero-copy check and the published-library
      // check, so this must run before phaseBegin.
      libraryModel = libraryValidator.checkLibraryExists(libraryId);
      libraryName = libraryModel.getName();
      setTargetName(libraryName);
   }

   @Override
   public Phase phaseBegin() {
      logger.info("deleting content of library {}", libraryId);
      isZeroCopySubscribed = libUtilityService.isZeroCopySubscribed(libraryModel);
      // Re-checks that the library record exists just before anything is deleted, and fails with
      // NotFound if it does not.
      LibraryEntity library = libraryRepo.findOne(libraryId);
      if (library == null) {
         logger.error("Library not found by id {}", libraryId);
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_not_found,
                  libraryId.toString());
      }
      // The zero-copy flag goes to the storage deletion activity, which decides from it how to
      // handle the backings.
      DeleteStorageBackingsActivity activity =
               new DeleteStorageBackingsActivity(libraryId, isZeroCopySubscribed);
      ListenableFuture<?> future = executor.submit(activity);
      registerFuture(DELETE_STORAGE_BACKING_FUTURE, future);

      return PHASES.phaseDeleteStorageBackingComplete();
   }

   public Phase phaseDeleteStorageBackingComplete() {
      try {
         getFutureResult(DELETE_STORAGE_BACKING_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Failed to delete storage backing for library {}", libraryId, e.getCause());
         // A storage backing failure ends the task before any item is touched.
         return finish(ExceptionUtils.unwrap(e));
      }
      return PHASES.phaseDeleteLibraryItems();
   }

   public Phase phaseDeleteLibraryItems() {
      // Each pass first reads every completed future, so a failed item deletion from an earlier
      // pass ends the task before more deletions are submitted.
      for (String itemId : getCompletedFutures()) {
         try {
            getFutureResult(itemId);
         } catch (ExecutionException e) {
            logger.error("Library items deletion of library {} failed at library item {}.",
                     libraryId, itemId, e.getCause());
            return finish(ExceptionUtils.unwrap(e));
         }
      }

      // Always requests the first page; with 25 items, the first pass gets 10 IDs and hasNext is
      // true, so this phase runs again.
      PageRequest pageRequest = new PageRequest(0, DELETE_LIBRARY_ITEM_BATCH_SIZE);
      Page<URI> pagedResult = libraryItemRepo.findAllIdsByLibraryId(libraryId, pageRequest);
      ArrayList<URI> itemIds = new ArrayList<URI>(pagedResult.getContent());

      logger.debug("deleting library items of library {}: {}", libraryId, itemIds);
      for (URI itemId : itemIds) {
         DeleteLibraryItemActivity deleteItem = new DeleteLibraryItemActivity(itemId, false, false);
         ListenableFuture<?> future = executor.submit(deleteItem);
         // Each item deletion is keyed by its item ID, so the result phases can name the failing
         // item.
         registerFuture(itemId.toString(), future);
      }

      if (pagedResult.hasNext()) {
         // Re-enters this phase to fetch and submit the next batch.
         return PHASES.phaseDeleteLibraryItems();
      }

      return PHASES.phaseDeleteLibraryItemsResult();
   }

   public Phase phaseDeleteLibraryItemsResult() {
      // Reads every completed future and ends the task on the first item deletion that threw.
      for (String itemId : getCompletedFutures()) {
         try {
            getFutureResult(itemId);
         } catch (ExecutionException e) {
            logger.error("Library items deletion of library {} failed.", libraryId, itemId,
                     e.getCause());
            return finish(ExceptionUtils.unwrap(e));
         }
      }
      return deleteTagsAndMetadata();
   }

   private Phase deleteTagsAndMetadata() {

      logger.info("Removing library {} tags", libraryId);
      try {
         // Tag and metadata removal failures are only logged, so they never block deleting the
         // library.
         taggingService.removeAll(libraryId);
      } catch (Exception e) {
         logger.warn("Unable to detach tags, ignoring", e);
      }

      logger.debug("Removing metadata from library {}", libraryId);
      try {
         metadataService.removeAll(libraryId);
      } catch (Exception e) {
         logger.warn("Unable to remove metadata, ignoring", e);
      }

      // check and delete the subscriptions to this library
      if (featureManager.isEnabled(Feature.VMTX_SYNC) && libraryModel.isPublished()) {
         return listLibrarySubscriptions();
      } else {
         return PHASES.phaseDeleteLibrary();
      }
   }

   private Phase listLibrarySubscriptions() {
      // Without subscriptions, the flow goes straight to deleting the library.
      List<URI> subscriptionIds =
               subscriptionRepository.findAllIdsByPublishedLibraryId(libraryId);
      if (subscriptionIds.isEmpty()) {
         return PHASES.phaseDeleteLibrary();
      }
      return deleteLibrarySubscriptions(subscriptionIds);
   }

   private Phase deleteLibrarySubscriptions(List<URI> subscriptionIds) {
      for (URI subscriptionId : subscriptionIds) {
         DeleteSubscriptionActivity deleteSubscription =
                  new DeleteSubscriptionActivity(libraryId.toString(), subscriptionId.toString(),
                           executionContext);
         ListenableFuture<?> future = executor.submit(deleteSubscription);
         // Subscription deletions run in parallel, each keyed by its subscription ID.
         registerFuture(subscriptionId.toString(), future);
      }
      return PHASES.phaseDeleteSubscriptionsResult();
   }

   public Phase phaseDeleteSubscriptionsResult() {
      // Reads every completed future and ends the task on the first failed subscription deletion.
      for (String subscriptionId : getCompletedFutures()) {
         try {
            getFutureResult(subscriptionId);
         } catch (ExecutionException e) {
            logger.error("Error while deleting subscription {} for library {}.", subscriptionId,
                     libraryId, e.getCause());
            return finish(ExceptionUtils.unwrap(e));
         }
      }
      return PHASES.phaseDeleteLibrary();
   }

   public Phase phaseDeleteLibrary() {
      // The library record and its storage are removed only after every earlier step has
      // succeeded.
      libraryRepoUtil.deleteLibraryAndStorage(libraryId);
      logger.info("deleted library {} and its storage", libraryId);
      return finish();
   }

   @Override
   public void postSuccessAuditEvent(Boolean result) {
      // Publishes the deletion to the inventory service and change data capture only on success,
      // then posts the success event linked to the task.
      invSvcPublisher.queueDeleteChange(libraryId, LibraryModel.class);
      changeDataCapturer.recordDelete(libraryId, LibraryModel.class);
      final ManagedObjectReference task =
               (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString());
      eventHelper.postLibrarySuccessEvent(ContentLibraryEventHelper.EventConstants.DELETE_LIBRARY,
               libraryId, libraryName, task);
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      final ManagedObjectReference task =
               (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString());
      // On failure, only a failure event is posted; no inventory or change-data record is made.
      eventHelper.postLibraryFailureEvent(ContentLibraryEventHelper.EventConstants.DELETE_LIBRARY_FAIL,
               libraryId, libraryName, task);
   }

}
