/*
 * Deletes a library item through a chain of phases. Each phase does one step and returns the next
 * one, and the fields filled in along the way carry state between them. phaseBegin resolves the
 * parent library and flags, then starts async type-content deletion. Later phases wait on that
 * result, remove tags and metadata, and optionally delete storage content. They then remove file
 * models, type adapter models, versions and the item row, and may persist the items json through a
 * sub-activity. Each async step registers a named future that the following phase reads back, and
 * optimistic-locking failures re-run the same phase after a delay. On success, the audit hook
 * publishes delete changes and posts an event.
 */
package com.vmware.cl.activities;

import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.metadata.ItemMetadataService;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.TypeAdapterModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.TypeAdapterRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.tagging.TaggingService;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vcsp.activities.PersistLibraryItemJsonActivity;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.NotFound;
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
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaOptimisticLockingFailureException;
import org.springframework.transaction.annotation.Transactional;

/**
 * Activity for deleting the entire library item hierarchy. This includes the
 * item instance, the versions and the backing content (if any).
 *
 */
public class DeleteLibraryItemActivity extends SimpleTaskActivity<Void>
   implements AuditableSimpleActivity<Boolean> {
   private static final Logger logger = LoggerFactory.getLogger(DeleteLibraryItemActivity.class);

   /**
    * Instance used only to build the Phase values that each phase returns to choose the next one,
    * including the delayed retries below.
    */
   private static final DeleteLibraryItemActivity PHASES =
      Phases.of(DeleteLibraryItemActivity.class);

   /**
    * Delay before re-running a phase after an optimistic-locking failure, converted with TimeUnit
    * to 5000 ms.
    */
   private static final int RETRY_WAIT_TIME_IN_SECONDS = 5; //In seconds

   /**
    * Keys pairing registerFuture with getFutureResult. Each future is registered in one phase and
    * read back by name in the phase that follows it.
    */
   private static final String UPDATE_ITEMS_JSON_FUTURE = "update-items-json-future";
   private static final String DELETE_ITEM_CONTENT_FUTURE = "delete-file-backings-future";
   private static final String DELETE_TYPE_CONTENT_FUTURE = "delete-type-content-future";

   @Autowired
   private LibraryRepository libraryRepo;

   @Autowired
   private LibraryItemRepository itemRepo;

   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;

   @Autowired
   private LibraryItemVersionRepository itemVersionRepo;

   @Autowired
   private ItemMetadataService itemMetadataService;

   @Autowired
   private InvSvcPublisher invSvcPublisher;

   @Autowired
   ChangeDataCapturer changeDataCapturer;

   @Autowired
   private StorageService storageService;

   @Autowired
   private TypeAdapterManager typeAdapterManager;

   @Autowired
   private TypeAdapterService typeAdapterService;

   @Autowired
   private TaggingService taggingService;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;

   @Autowired
   private TypeAdapterRepository typeAdapterRepository;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private LibraryUtilityService libUtilityService;

   /** The id of the parent library. */
   private URI libraryId;

   /** The id of the storage backing the parent library. */
   private URI storageUri;

   /** A value object containing the library item models. */
   private LibraryItemModel libraryItemModel;

   /** The name of the parent library. */
   private String libraryName;

   /** The id of the last library item version. */
   private URI versionId;

   /** The id of the library item to be deleted. */
   private URI libraryItemId;

   /** The type of the library item to be deleted. */
   private String itemType;

   /** The name of the library item to be deleted. */
   private String libraryItemName;

   /** Flag indicating whether the library items json should be persisted. */
   private boolean persistItemsJson;

   /** Flag to indicate whether the content should be deleted */
   private boolean deleteContent;

   public DeleteLibraryItemActivity() {
   }

   /**
    * Defaults both flags to true, though phaseBegin can still turn either off depending on the
    * parent library.
    */
   public DeleteLibraryItemActivity(URI itemId) {
      this(itemId, true, true);
   }

   public DeleteLibraryItemActivity(URI itemId, boolean persistItemsJson,
                                    boolean deleteContent) {
      // The item id is also the activity's entity id, which is what getEntityIdAsUri returns in
      // phaseDeleteItemVersion. The type string matches getTaskType.
      super(ClsIdUtils.generateActivityHandle(),
            itemId,
            "com.vmware.content.LibraryItem.Delete",
            null);
      this.libraryItemId = itemId;
      this.persistItemsJson = persistItemsJson;
      this.deleteContent = deleteContent;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryItemMoref(libraryItemId));
   }

   @Override
   public void initTargetName() {
      // Caches the item model; phaseBegin reads the library id from it, so this must run before
      // phaseBegin or that read has nothing to use.
      libraryItemModel = libraryItemValidator.checkLibraryItemExists(libraryItemId);
      libraryItemName = libraryItemModel.getName();
      setTargetName(libraryItemName);
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.LibraryItem.Delete";
   }

   public Phase phaseBegin() {
      libraryId = libraryItemModel.getLibraryId();

      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(libraryId);
      libraryName = libraryModel.getName();

      // Takes only the first storage of the library, and this requires at least one, since
      // iterator().next() throws NoSuchElementException on an empty set. The value is used only in
      // the NotFound error of phaseUpdateItemsJsonComplete.
      storageUri = libraryModel.getStorages().iterator().next().getStorageUri();
      // Json is persisted only if the caller asked for it and the library is both published and
      // json-enabled. For example, passing true for an unpublished library yields false, so
      // phaseDeleteItem finishes directly.
      persistItemsJson = persistItemsJson && libraryModel.isPublished() && libraryModel.isPersistJsonEnabled();

      // there is no content to delete in case of zero copy
      if (libUtilityService.isZeroCopySubscribed(libraryModel)) {
         deleteContent = false;
      }

      // Type-content deletion is started here for every item, whether or not deleteContent is set.
      return deleteTypeContent();
   }

   private Phase deleteTypeContent() {
      logger.info("Deleting library item {}", libraryItemId);
      // Runs asynchronously; the next phase blocks on this future before touching tags or
      // metadata.
      Future<?> deleteFuture = typeAdapterService.deleteTypeContent(libraryItemId);
      registerFuture(DELETE_TYPE_CONTENT_FUTURE, deleteFuture);

      return PHASES.phaseDeleteItemTagsAndMetadata();
   }

   @Transactional
   public Phase phaseDeleteItemTagsAndMetadata() {
      try {
         // Only the failure matters here. If deletion failed, the activity finishes with the
         // unwrapped cause and nothing else is removed.
         getFutureResult(DELETE_TYPE_CONTENT_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.error("Failed to delete type content for item {} of type {}",
               new Object[] { libraryItemId, libraryItemModel.getType(), cause });
         return finish(cause);
      }

      // Re-checks that the item and library still exist. A missing one throws NotFound instead of
      // finishing normally.
      ItemModel item = itemRepoUtil.toLibraryItem(libraryItemId);
      if (item == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found, libraryItemId.toString());
      }

      LibraryEntity libModel = libraryRepo.findOne(libraryId);
      if (libModel == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_not_found, libraryId.toString());
      }

      // Remove the moref associations when deleting a library item
      logger.debug("Removing library item {} tags", libraryItemId);
      try {
         // Tag and metadata removal failures are logged and swallowed, so they never stop the rest
         // of the deletion.
         taggingService.removeAll(libraryItemId);
      } catch (Exception e) {
         logger.warn("Unable to detach tags, ignoring", e);
      }

      logger.debug("Removing library item {} metadata", libraryItemId);
      try {
         itemMetadataService.removeAll(libraryItemId);
      } catch (Exception e) {
         // Not critical, as long as the item model is deleted.
         logger.warn("Unable to remove metadata, ignoring", e);
      }

      // Phase to delete library item content
      if (deleteContent) {
         // Content is removed from storage only when deleteContent survived phaseBegin. Otherwise
         // the flow goes straight to deleting file models.
         return PHASES.phaseDeleteItemContent();
      }
      // If we don't want to delete the content then go to phaseDeleteFile method
      // to delete the file models
      else {
         return PHASES.phaseDeleteFile();
      }
   }

   /**
    * Deletes item contents from storage.
    *
    * @return Next activity {@link Phase}
    */
   public Phase phaseDeleteItemContent() {
      try {
         // Storage deletion is async; a missing storage backing skips content removal but still
         // deletes the models.
         registerFuture(DELETE_ITEM_CONTENT_FUTURE,
               storageService.deleteLibraryItemContent(libraryId, libraryItemId));
      } catch (StorageBackingNotFoundException e) {
         logger.warn("Storage backing for library item {} cannot be found. "
                  + "Content will not be removed from storage, but library item will be deleted",
               libraryItemId);
         return PHASES.phaseDeleteFile();
      }
      return PHASES.phaseDeleteItemContentResult();
   }

   /**
    * Returns the result of the delete results and waits for the future if it
    * hasn't completed yet.
    *
    * @return Next activity {@link Phase}
    */

   public Phase phaseDeleteItemContentResult() {
      try {
         // returns void - but keep the retrieval to catch exceptions.
         getFutureResult(DELETE_ITEM_CONTENT_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.error("Deletion of the content of library item {} failed.", libraryItemId, cause);
         // A failed content delete ends the activity before any file, version or item model is
         // removed.
         return finish(cause);
      }
      return PHASES.phaseDeleteFile();
   }

   /**
    * Deletes file models for the latest version of the item.
    *
    * @return Next activity {@link Phase}
    */
   public Phase phaseDeleteFile() {
      // Only the latest version's file models are deleted here. If no version is found, NotFound
      // is thrown.
      LibraryItemVersionModel latestVersion = itemRepoUtil.getLatestVersion(libraryItemId);
      if (latestVersion != null) {
         versionId = latestVersion.getId();
      } else {
         logger.error("Latest version of item {} not found.", libraryItemId);
         throw new NotFound();
      }
      try {
         // Delete all file models for the latest version of the item
         itemRepoUtil.deleteItemFiles(versionId);
      } catch (JpaOptimisticLockingFailureException e) {
         logger.debug("Retrying library item file models deletion for library item {} due to OCC exception",
               libraryItemId);
         // Optimistic-locking conflicts re-run this same phase after 5000 ms, repeating for as
         // long as the conflict recurs. The same pattern is used in the phases below.
         return PHASES.phaseDeleteFile().delayInMs(TimeUnit.SECONDS.toMillis(RETRY_WAIT_TIME_IN_SECONDS));
      }

      // Phase to delete item's adapter model
      return PHASES.phaseDeleteItemAdapterModel();
   }

   /**
    * Deletes the type adapter models of the library item versions, if any.
    *
    * @return Next activity {@link Phase}
    */
   public Phase phaseDeleteItemAdapterModel() {
      LibraryItemModel itemModel = itemRepo.findOne(libraryItemId);
      if (itemModel != null) {
         // If the item row is already gone, itemType keeps its earlier value, which starts as
         // null. publishTypeAdaptorDeleteChange reads this field after success.
         itemType = itemModel.getType();
      }

      // Without a type, or without an adapter registered for it, there are no adapter models to
      // remove, so the flow skips to version deletion.
      if (StringUtils.isEmpty(itemType)) {
         logger.warn("No type defined for library item {}", libraryItemId);
         // Phase to delete library item versions
         return PHASES.phaseDeleteItemVersion();
      }

      TypeAdapter adapter = typeAdapterManager.lookup(itemType);
      if (adapter == null) {
         logger.trace("No type adapter defined for library item {}", libraryItemId);
         // Phase to delete library item versions
         return PHASES.phaseDeleteItemVersion();
      }

      // Ids of every version of the item, not just the latest. The adapter models of all of them
      // are gathered and deleted in one call.
      ArrayList<URI> versionIds = (ArrayList<URI>) itemVersionRepo.findVersionIdByItemId(libraryItemId);

      try {
         List<TypeAdapterModel> adapterItemsToDelete = new ArrayList<>();
         for (URI versionId : versionIds) {
            adapterItemsToDelete.addAll(typeAdapterRepository.findByVersionId(versionId));
         }
         // If this delete hits an optimistic-locking conflict, the retry gathers the whole list
         // again from the repository.
         typeAdapterRepository.delete(adapterItemsToDelete);
      } catch (JpaOptimisticLockingFailureException e) {
         logger.debug("Retrying library item type metadata deletion for library item {} due to OCC exception",
               libraryItemId);
         return PHASES.phaseDeleteItemAdapterModel().delayInMs(TimeUnit.SECONDS.toMillis(RETRY_WAIT_TIME_IN_SECONDS));
      }

      // Phase to delete library item versions
      return PHASES.phaseDeleteItemVersion();
   }

   /**
    * Deletes the library item versions.
    *
    * @return Next activity {@link Phase}
    */
   public Phase phaseDeleteItemVersion() {
      ArrayList<LibraryItemVersionModel> versionModels = (ArrayList<LibraryItemVersionModel>)
            itemVersionRepo.findByLibraryItemIdOrderByCreationDateDesc(getEntityIdAsUri());
      // An item with no remaining versions skips the delete call and moves on to item deletion.
      if (!versionModels.isEmpty()) {
         try {
            itemVersionRepo.delete(versionModels);
         } catch (JpaOptimisticLockingFailureException e) {
            logger.debug("Retrying library item version deletion for library item {} due to OCC exception",
                  libraryItemId);
            return PHASES.phaseDeleteItemVersion().delayInMs(TimeUnit.SECONDS.toMillis(RETRY_WAIT_TIME_IN_SECONDS));
         }
      }
      // Phase to delete the library item
      return PHASES.phaseDeleteItem();
   }

   /**
    * Deletes the library item.
    *
    * @return Next activity {@link Phase}
    */
   public Phase phaseDeleteItem() {
      // A missing item row is not an error: deletion is skipped and the flow still reaches the
      // json step or finishes. itemType is refreshed here so the success audit sees the type.
      LibraryItemModel itemModel = itemRepo.findOne(libraryItemId);
      if (itemModel != null) {
         itemType = itemModel.getType();
         try {
            itemRepo.delete(libraryItemId);
         } catch (JpaOptimisticLockingFailureException e) {
            logger.debug("Retrying library item deletion for library item {} due to OCC exception", libraryItemId);
            return PHASES.phaseDeleteItem().delayInMs(TimeUnit.SECONDS.toMillis(RETRY_WAIT_TIME_IN_SECONDS));
         }
      }

      // Reached only when the flag set in phaseBegin is still true; otherwise the activity
      // finishes successfully here.
      if (persistItemsJson) {
         return PHASES.phaseUpdateItemsJson();
      } else {
         return finish();
      }
   }

   /**
    * Persist changes on items.json
    *
    * @return Next activity {@link Phase}
    */
   public Phase phaseUpdateItemsJson() {
      PersistLibraryItemJsonActivity persistLibItemJsonActivity =
            new PersistLibraryItemJsonActivity(libraryId, true);
      // The json persistence runs as a separate activity on the executor, and its future is read
      // in the next phase.
      Future<?> future = executor.submit(persistLibItemJsonActivity);
      registerFuture(UPDATE_ITEMS_JSON_FUTURE, future);
      return PHASES.phaseUpdateItemsJsonComplete();
   }

   public Phase phaseUpdateItemsJsonComplete() {
      try {
         // A RuntimeException from the wait is logged as an interruption and ends the activity
         // with that exception.
         getFutureResult(UPDATE_ITEMS_JSON_FUTURE);
      } catch (RuntimeException e) {
         logger.error("Persist library item json activity interrupted for library {}", libraryId, e);
         return finish(e);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Persist library items json failed for library {}", libraryId, cause);
         // A missing storage backing is turned into a thrown NotFound that names storageUri and
         // the library. Any other cause finishes the activity with that cause. Only e.getCause()
         // is taken here, not the unwrapped exception.
         if (cause != null && cause instanceof StorageBackingNotFoundException) {
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.invalid_storage_backing_does_not_exist,
                  storageUri,
                  libraryId);
         } else {
            return finish(cause);
         }
      }

      return finish();
   }

   @Override
   public void postSuccessAuditEvent(Boolean result) {
      // The type adapter structure change is published first, then the item change goes to both
      // the inventory publisher and the change data capturer, and the success event is posted
      // last.
      publishTypeAdaptorDeleteChange(libraryItemId);
      invSvcPublisher.queueDeleteChange(libraryItemId, ItemModel.class);
      changeDataCapturer.recordDelete(libraryItemId, ItemModel.class);

      postEvent(ContentLibraryEventHelper.EventConstants.DELETE_LIBRARY_ITEM, true);
   }

   /**
    * The exception is not inspected; only the failure event is posted.
    */
   public void postFailureAuditEvent(ExecutionException executionException) {
      postEvent(ContentLibraryEventHelper.EventConstants.DELETE_LIBRARY_ITEM_FAIL, false);
   }

   private void publishTypeAdaptorDeleteChange(URI libraryItemId) {
      // Depends on itemType set by phaseDeleteItemAdapterModel or phaseDeleteItem. If no type or
      // no adapter applies, nothing type-specific is published.
      if (StringUtils.isEmpty(itemType)) {
         logger.warn("No type defined for library item {}", libraryItemId);
         return;
      }

      TypeAdapter adapter = typeAdapterManager.lookup(itemType);
      if (adapter == null) {
         logger.trace("No type adapter defined for library item {}", libraryItemId);
         return;
      }

      invSvcPublisher.queueDeleteChange(libraryItemId, adapter.getStructureType());
      changeDataCapturer.recordDelete(libraryItemId, adapter.getStructureType());
   }

   private void postEvent(ContentLibraryEventHelper.EventConstants eventType, boolean success) {
      // The task moref is read from hook state under the TASK_MOREF key. libraryId and libraryName
      // are filled in by phaseBegin, so they stay null if the event is posted before that phase
      // runs.
      ManagedObjectReference task =
            (ManagedObjectReference) getHookState(SimpleTaskActivity.TaskParameters.TASK_MOREF.toString());
      eventHelper.postLibraryItemEvent(eventType, libraryItemId, libraryItemName, libraryId, libraryName, task, success);
   }
}
