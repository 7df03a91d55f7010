/*
 * Creates a library item as a chain of task phases, each returning the next one through PHASES. It
 * checks that the library exists and the item name is free, saves the item version record, and
 * then either goes straight to publishing (zero-copy subscribed libraries) or first creates the
 * item's storage folder. For published libraries with JSON persistence enabled, it also generates
 * the item JSON before publishing. Asynchronous steps register a future under a key in one phase,
 * and the following phase reads its result by the same key. If the task is canceled or fails,
 * phaseFinally deletes the saved records and the storage content before the normal finish.
 */
package com.vmware.cl.activities;

import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingInaccessibleException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vcsp.activities.PersistLibraryItemJsonActivity;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Task activity that creates one library item and reports success or failure as audit events; its
 * result is the new item's ID string.
 */
@CacheResult
public class CreateLibraryItemActivity extends SimpleTaskActivity<String> implements
         AuditableSimpleActivity<String> {

   /**
    * Phase handle used to name the next phase method that each phase returns.
    */
   private static final CreateLibraryItemActivity PHASES = Phases.of(CreateLibraryItemActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(CreateLibraryItemActivity.class);

   /**
    * Future keys pair each registerFuture call with the getFutureResult call in the following
    * phase, so a key must be registered before the phase that reads it runs.
    */
   private static final String GENERATE_JSON_FILE_FUTURE = "generate-json-file-future";

   private static final String CREATE_ITEM_STORAGE_FUTURE = "create-item-storage-future";

   private static final String CLEAN_UP_FUTURE = "clean-up-future";

   @Autowired
   private LibraryRepository libraryRepo;

   @Autowired
   LibraryItemRepository itemRepo;

   @Autowired
   LibraryItemVersionRepository itemVersionRepo;

   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;

   @Autowired
   private StorageService storageService;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private ChangeDataCapturer changeDataCapturer;

   @Autowired
   private LibraryUtilityService libUtilityService;

   /**
    * Fields below are per-task state that earlier phases fill in and later phases, cleanup and
    * audit events read.
    */
   private ItemModel itemCreationSpec;

   private URI sourceId;

   private Long metadataVersion;

   private Long metadataGenerationNum;

   private String libraryItemName;

   private URI libraryId;

   private URI storageUri;

   private LibraryEntity libraryModel;

   private String libraryName;

   /**
    * Stays null until the version record is saved; cleanLibraryItemData uses this to decide
    * whether anything needs to be removed.
    */
   private URI libraryItemVersionId = null;

   private boolean isZeroCopyLibrary;

   private URI itemPath;

   public CreateLibraryItemActivity() {
   }

   /**
    * Task constructor
    * 
    * @param handle
    *           invocation handle
    */
   public CreateLibraryItemActivity(String handle, ItemModel creationSpec) {
      // A freshly generated ID becomes the task entity ID, which later phases use as the new
      // library item's ID.
      super(handle, ClsIdUtils.generateId().toString(), "com.vmware.content.LibraryItem.Create", null);

      this.itemCreationSpec = creationSpec;
      // Defaults the generation number to the current time in milliseconds; metadataVersion,
      // sourceId and itemPath stay null with this constructor.
      this.metadataGenerationNum = System.currentTimeMillis();
   }

   /**
    * Task constructor
    * 
    * @param handle
    *           invocation handle
    */
   public CreateLibraryItemActivity(String handle, ItemModel creationSpec, URI sourceId,
            long metadataVersion, Long metadataGenerationNumber, URI itemPath) {
      // Delegates first, then overwrites the generation number, so a null metadataGenerationNumber
      // replaces the timestamp set by the other constructor.
      this(handle, creationSpec);

      this.sourceId = sourceId;
      this.metadataVersion = metadataVersion;
      this.metadataGenerationNum = metadataGenerationNumber;
      this.itemPath = itemPath;
   }

   @Override
   public void initTarget() {
      // The task target is the owning library, not the item, because the item does not exist yet.
      setTarget(idUtilityService.toLibraryMoref(URI.create(itemCreationSpec.getLibraryId())));
   }

   @Override
   public void initTargetName() {
      libraryId = URI.create(itemCreationSpec.getLibraryId());
      // Loads the library and fails if it is missing; phaseBegin and later phases rely on
      // libraryModel being set here.
      libraryModel = libraryValidator.checkLibraryExists(libraryId);
      libraryName = libraryModel.getName();
      setTargetName(libraryName);
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public Phase phaseBegin() {
      libraryItemName = itemCreationSpec.getName();
      // Rejects the create before anything is persisted if the library already has an item with
      // this name.
      libraryItemValidator.checkDuplicateItemNameDuringCreate(libraryModel, libraryItemName);

      // Zero-copy subscribed libraries skip storage creation and JSON generation entirely.
      isZeroCopyLibrary = libUtilityService.isZeroCopySubscribed(libraryModel);

      return PHASES.phaseCreateItemVersion();
   }

   public Phase phaseCreateItemVersion() {
      URI generatedItemId = getEntityIdAsUri();

      // The item is persisted with the task entity ID, so cleanup and audit events can address it
      // by getEntityIdAsUri().
      LibraryItemVersionModel versionModel =
               itemRepoUtil.saveItemVersion(generatedItemId, itemCreationSpec, sourceId,
                        metadataVersion, metadataGenerationNum, null, itemPath);

      // Recording the version ID marks that database rows now exist and must be removed if a later
      // phase fails.
      libraryItemVersionId = versionModel.getId();

      if (isZeroCopyLibrary) {
         logger.info("Created zero-copy subscribed library item {}", generatedItemId);
         return PHASES.phasePublishItem();
      }

      return PHASES.phaseCreateItemStorage();
   }

   public Phase phasePublishItem() {
      // Records the creation for change data capture only once every earlier step has succeeded.
      changeDataCapturer.recordCreate(getEntityIdAsUri(), ItemModel.class);

      if (libraryModel.getType() == LibraryTypeEnum.SUBSCRIBED) {
         logger.info(
                  "Finished creating subscribed (on-demand={}) item {} with type={} and name='{}' in library {}",
                  libraryModel.isSubscriptionOnDemand(), getEntityId(), itemCreationSpec.getType(),
                  itemCreationSpec.getName(), libraryId);
      } else {
         logger.info(
                  "Finished creating local (published={}) item {} with type={} and name='{}' in library {}",
                  libraryModel.isPublished(), getEntityId(), itemCreationSpec.getType(),
                  itemCreationSpec.getName(), libraryId);
      }

      // Ends the task successfully, with the new item ID as the result.
      return finish(getEntityId());
   }

   public Phase phaseCreateItemStorage() {
      URI itemId = getEntityIdAsUri();

      // Storage folder creation runs asynchronously; its outcome is checked in
      // phaseCreateItemStorageResult.
      Future<Void> future = storageService.createLibraryItemContent(libraryId, itemId);
      registerFuture(CREATE_ITEM_STORAGE_FUTURE, future);

      return PHASES.phaseCreateItemStorageResult();
   }

   public Phase phaseCreateItemStorageResult() {
      try {
         getFutureResult(CREATE_ITEM_STORAGE_FUTURE);
      } catch (ExecutionException e) {
         // A missing library backing turns into a NotAllowedInCurrentState error; any other
         // failure ends the task with the unwrapped cause, which phaseFinally treats as an error
         // and cleans up.
         Throwable cause = ExceptionUtils.unwrap(e);
         if (cause instanceof LibraryBackingNotFoundException) {
            logger
                     .error(
                              "Failed to create item folder on storage backing for library item {} (ID: {}) in library {} (ID: {}) since the storage backing associated with the library does not exist.",
                              libraryItemName, getEntityIdAsUri(), libraryName, libraryId, e);
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                     MessageKeys.invalid_library_backing_does_not_exist, libraryName, libraryId);
         } else {
            logger.error("Failed to create folder on storage backing for library item {}: {}",
                     getEntityIdAsUri(), cause);
            return finish(cause);
         }
      }
      // Reloads the library from the repository instead of using the field loaded in
      // initTargetName; this local variable shadows that field.
      LibraryEntity libraryModel = libraryRepo.findOne(libraryId);
      if (libraryModel == null) {
         logger.error("unable to find record for library {}", libraryId);
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_not_found,
                  libraryId.toString());
      }
      // Assumes the library has at least one storage, because next() on an empty iterator throws
      // NoSuchElementException; the URI is only used in the JSON failure message.
      storageUri = libraryModel.getStorages().iterator().next().getStorageUri();

      // JSON files are written only when the library is both published and has JSON persistence
      // enabled; otherwise publishing follows directly.
      if (libraryModel.isPublished() && libraryModel.isPersistJsonEnabled()) {
         return PHASES.phaseGenerateItemJson();
      }
      return PHASES.phasePublishItem();
   }

   public Phase phaseGenerateItemJson() {
      URI libraryItemId = getEntityIdAsUri();
      PersistLibraryItemJsonActivity persistLibItemJsonActivity =
               new PersistLibraryItemJsonActivity(libraryId, libraryItemId);

      // JSON generation runs as a separate activity on the shared executor, and its outcome is
      // read in the next phase.
      Future<?> future = executor.submit(persistLibItemJsonActivity);
      registerFuture(GENERATE_JSON_FILE_FUTURE, future);
      return PHASES.phaseGenerateItemJsonComplete();
   }

   public Phase phaseGenerateItemJsonComplete() {
      URI libraryItemId = getEntityIdAsUri();
      try {
         getFutureResult(GENERATE_JSON_FILE_FUTURE);
         return PHASES.phasePublishItem();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Unable to Persist library item json files for library item {}",
                  libraryItemId, cause);
         // A missing storage backing becomes an InvalidArgument error that names the storage URI;
         // other failures end the task with the unwrapped exception.
         if ((cause != null) && (cause instanceof StorageBackingNotFoundException)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.invalid_storage_backing_does_not_exist, storageUri, libraryId);
         } else {
            return finish(ExceptionUtils.unwrap(e));
         }
      }
   }

   @Override
   public Phase phaseFinally() {
      Throwable error = getError();
      // Cleanup runs on both cancellation and error, so a canceled or failed create leaves no
      // partial item behind.
      if (isCanceled() || error != null) {
         logger.debug("Cleaning up libraryItem entry");
         Future<Void> cleanUpFuture = cleanLibraryItemData(getEntityIdAsUri());
         // No future comes back when no version was saved or the storage backing could not be
         // reached, so nothing is registered under CLEAN_UP_FUTURE.
         if (cleanUpFuture != null) {
            registerFuture(CLEAN_UP_FUTURE, cleanUpFuture);
         }
         return PHASES.phaseCleanUpResult();
      }

      return super.phaseFinally();
   }

   public Phase phaseCleanUpResult() {
      try {
         // Any exception here is caught and logged, so a cleanup failure never replaces the task's
         // original outcome.
         getFutureResult(CLEAN_UP_FUTURE);
      } catch (Exception e) {
         // We don't bother about the cleanup failure
         URI libraryItemId = getEntityIdAsUri();
         logger
                  .error(
                           "Failed to delete library backing for library item {} after library item creation failure, ignored.",
                           libraryItemId, e);
      }
      return super.phaseFinally();
   }

   private Future<Void> cleanLibraryItemData(URI libraryItemId) {
      // Deletes the version row before the item row, then removes the stored content
      // asynchronously.
      if (libraryItemVersionId != null) {
         itemVersionRepo.delete(libraryItemVersionId);
         itemRepo.delete(libraryItemId);
         try {
            return storageService.deleteLibraryItemContent(libraryId, libraryItemId);
         } catch (StorageBackingNotFoundException | StorageBackingInaccessibleException e) {
            logger
                     .warn(
                              "Failed to delete library item {} during library item creation failure cleanup, ignored.",
                              libraryItemId, e);
         }
      }

      return null;
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.LibraryItem.Create";
   }

   @Override
   public void postSuccessAuditEvent(String result) {
      postEvent(ContentLibraryEventHelper.EventConstants.CREATE_LIBRARY_ITEM, true);
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      postEvent(ContentLibraryEventHelper.EventConstants.CREATE_LIBRARY_ITEM_FAIL, false);
   }

   private void postEvent(ContentLibraryEventHelper.EventConstants eventType, boolean success) {
      // The task's managed object reference is taken from hook state so the event can be linked to
      // the task.
      eventHelper.postLibraryItemEvent(eventType, getEntityIdAsUri(), libraryItemName, libraryId,
               libraryName,
               (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()),
               success);
   }
}
