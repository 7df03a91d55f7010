/*
 * Runs a library item update as a chain of phases. initTargetName loads the item; phaseBegin
 * checks the library, the new name and the stored version, then starts an asynchronous type
 * metadata update. Once that succeeds, phaseUpdateItem writes the spec, and a published library
 * with JSON persistence also gets a PersistLibraryItemJsonActivity submitted and awaited. Futures
 * pass between phases under string keys via registerFuture and getFutureResult. The
 * typeMetadataUpdated flag lets phaseFailureCleanup push the item's previous name and type back
 * through the type adapter, and the audit hooks post success or failure events.
 */
package com.vmware.cl.activities;

import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vcsp.activities.PersistLibraryItemJsonActivity;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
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
import org.springframework.orm.ObjectOptimisticLockingFailureException;

/**
 * Activity that updates a library item
 */
public class UpdateLibraryItemActivity
                  extends SimpleTaskActivity<Void>
                  implements AuditableSimpleActivity<Void> {

   private static final Logger logger =
         LoggerFactory.getLogger(UpdateLibraryItemActivity.class);

   /**
    * Calls on this proxy are used only to obtain the Phase value naming the next step, as in every
    * return PHASES.phaseX().
    */
   private static final UpdateLibraryItemActivity PHASES =
         Phases.of(UpdateLibraryItemActivity.class);

   private static final String GENERATE_JSON_FILE_FUTURE = "generate-json-file-future";
   /**
    * The same key is reused by phaseFailureCleanup for the revert future, which
    * phaseTypeMetadataRevertResult then reads.
    */
   private static final String UPDATE_TYPE_METADATA_FUTURE = "update-type-metadata-future";

   @Autowired
   private LibraryRepository libraryRepo;
   @Autowired
   LibraryItemRepository itemRepo;
   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;
   @Autowired
   LibraryItemVersionRepository versionRepo;
   @Autowired
   protected InvSvcPublisher invSvcPublisher;
   @Autowired
   ChangeDataCapturer changeDataCapturer;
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
   private TypeAdapterService typeAdapterService;

   /**
    * Per-run state filled in step by step: item and libraryItemName by initTargetName, and
    * libraryId, libraryName and storageUri by phaseBegin; later phases and postEvent read them.
    */
   private ItemModel updateSpec;
   /**
    * Stays null when the two-argument constructor is used; it is passed unchanged to
    * itemRepoUtil.update.
    */
   private Long metadataVersion;
   private Long metadataGenerationNum;
   private LibraryItemModel item;
   private String libraryItemName;
   private URI libraryId;
   private URI storageUri;
   private String libraryName;
   private URI libraryItemId;

   /**
    * Set only after the type metadata update has completed without error, so cleanup reverts only
    * a change that actually happened.
    */
   private boolean typeMetadataUpdated = false;

   public UpdateLibraryItemActivity() {
   }

   /**
    * Local update: the generation number is the current time in milliseconds, and metadataVersion
    * is left null.
    */
   public UpdateLibraryItemActivity(URI itemId, ItemModel updateSpec) {
      super(ClsIdUtils.generateActivityHandle(),
            itemId,
            "com.vmware.content.LibraryItem.Update",
            null);
      this.updateSpec = updateSpec;
      this.libraryItemId = itemId;
      // for local update, use current time
      this.metadataGenerationNum = System.currentTimeMillis();
   }

   /**
    * Replaces both values set by the local constructor; metadataGenerationNum is a boxed Long and
    * may be passed as null.
    */
   public UpdateLibraryItemActivity(
         URI itemId,
         ItemModel updateSpec,
         long metadataVersion,
         Long metadataGenerationNum) {
      this(itemId, updateSpec);
      this.metadataVersion = metadataVersion;
      this.metadataGenerationNum = metadataGenerationNum;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryItemMoref(this.libraryItemId));
   }

   @Override
   public void initTargetName() {
      // Check library item exists
      item = libraryItemValidator.checkLibraryItemExists(getEntityIdAsUri());

      libraryItemName = item.getName();
      setTargetName(libraryItemName);
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.LibraryItem.Update";
   }

   /**
    * Validates before any change is made, in order: library exists, no other item in it carries
    * the new name, then the spec's version matches the database. A failing check here leaves
    * typeMetadataUpdated false.
    */
   public Phase phaseBegin() {
      // Check library exists
      libraryId = item.getLibraryId();
      LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
      libraryName = library.getName();

      // Check duplicate item name in the library
      libraryItemValidator.checkDuplicateItemNameDuringUpdate(item.getId(), library,
            updateSpec.getName());

      // Only the library's first storage is taken; next() throws NoSuchElementException if the
      // library has no storages. The uri feeds the storage backing error in
      // phaseGenerateItemJsonComplete.
      storageUri = library.getStorages().iterator().next().getStorageUri();

      // check if the update spec's version matches the value in database
      libraryItemValidator.checkLibraryItemDatabaseVersion(getEntityIdAsUri(), updateSpec);
      return updateTypeMetadata();
   }

   private Phase updateTypeMetadata() {
      // The type-specific metadata changes before the database row; its result is checked in the
      // next phase, not here.
      Future<?> updateFuture = typeAdapterService.updateTypeMetadata(libraryItemId, updateSpec);
      registerFuture(UPDATE_TYPE_METADATA_FUTURE, updateFuture);
      return PHASES.phaseUpdateTypeMetadataResult();
   }

   public Phase phaseUpdateTypeMetadataResult() {
      try {
         getFutureResult(UPDATE_TYPE_METADATA_FUTURE);
      } catch (ExecutionException e) {
         // The cause is unwrapped so the converted vAPI error reflects the real failure rather
         // than the ExecutionException wrapper.
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.error("Failed to update type metadata for item {} of type {}",
               libraryItemId, item.getType(), cause);

         com.vmware.vapi.std.errors.Error error = ExceptionConverter.convertToVApiError(cause);
         // convert AlreadyExists to InvalidArgument
         if (error instanceof AlreadyExists) {
            AlreadyExists alreadyExistsError = (AlreadyExists) error;
            // An AlreadyExists error is re-raised as InvalidArgument carrying the same messages.
            error = VapiErrorBuilder.build(InvalidArgument.class,
                  alreadyExistsError.getMessages());
         }

         // Finishing here skips the database update, and because the flag is still false, no
         // revert is attempted.
         return finish(error);
      }

      // remember that the type metadata was changed so it is reverted on failure
      typeMetadataUpdated = true;
      return PHASES.phaseUpdateItem();
   }

   public Phase phaseUpdateItem() {
      URI itemUri = getEntityIdAsUri();
      try {
         // The spec's own version is passed as the expected version; if the row changed meanwhile,
         // the optimistic lock failure becomes an InvalidArgument concurrent_update error.
         itemRepoUtil.update(
               itemUri,
               updateSpec.getVersion(),
               updateSpec,
               metadataVersion,
               metadataGenerationNum);
      } catch (ObjectOptimisticLockingFailureException e) {
         logger.debug("LibraryItem {} was updated concurrently by another user", itemUri);
         return finish(VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.concurrent_update, itemUri));
      }
      // This local item shadows the field, so the field still holds the pre-update name and type
      // that phaseFailureCleanup restores.
      LibraryItemModel item = itemRepo.findOne(itemUri);
      LibraryEntity libraryModel = libraryRepo.findOne(item.getLibraryId());
      // JSON is generated only when the library is both published and has JSON persistence
      // enabled; otherwise the run ends here.
      if (libraryModel.isPublished() && libraryModel.isPersistJsonEnabled()) {
         return PHASES.phaseGenerateItemJson();
      }
      return finish();
   }

   public Phase phaseGenerateItemJson() {
      URI libraryItemId = getEntityIdAsUri();
      PersistLibraryItemJsonActivity persistLibItemJsonActivity =
         new PersistLibraryItemJsonActivity(libraryId, libraryItemId);
      // The JSON activity runs through the shared executor; its future is awaited in
      // phaseGenerateItemJsonComplete.
      Future<?> future = executor.submit(persistLibItemJsonActivity);
      registerFuture(GENERATE_JSON_FILE_FUTURE, future);
      return PHASES.phaseGenerateItemJsonComplete();
   }

   public Phase phaseGenerateItemJsonComplete() {
      URI libraryItemId = getEntityIdAsUri();
      try {
         getFutureResult(GENERATE_JSON_FILE_FUTURE);
      } catch (ExecutionException e) {
         // Two backing failures are thrown as specific vAPI errors: a missing item backing as
         // NotAllowedInCurrentState, and a missing storage backing as InvalidArgument naming
         // storageUri. Any other cause finishes with the unwrapped exception.
         Throwable cause = e.getCause();
         if (cause instanceof ItemBackingNotFoundException) {
            logger.error("Unable to persist library item json for item {} (ID: {}) "
                  + "in library {} (ID: {}) since the storage backing associated "
                  + "with the library item does not exist.",
                  libraryItemName, libraryItemId, libraryName, libraryId, e);
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                  MessageKeys.invalid_library_item_backing_does_not_exist,
                  libraryItemName, libraryItemId, libraryName, libraryId);
         }
         logger.error("Persist library item json failed for library item {}", libraryItemId,
               cause);
         if (cause != null
               && cause instanceof StorageBackingNotFoundException) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.invalid_storage_backing_does_not_exist, storageUri, libraryId);
         }
         return finish(ExceptionUtils.unwrap(e));
      }
      return finish();
   }

   @Override
   public Phase phaseFailureCleanup() {
      if (typeMetadataUpdated) {
         // The revert spec carries only the name and type loaded before the update.
         ItemModel currentItemSpec = new ItemModel();
         currentItemSpec.setName(item.getName());
         currentItemSpec.setType(item.getType());
         logger.debug("Update item {} failed, start reverting the name change on the linked "
               + "VMTX template...", libraryItemId);
         Future<?> updateFuture =
               typeAdapterService.updateTypeMetadata(libraryItemId, currentItemSpec);
         registerFuture(UPDATE_TYPE_METADATA_FUTURE, updateFuture);
         return PHASES.phaseTypeMetadataRevertResult();
      }
      return finish();
   }

   public Phase phaseTypeMetadataRevertResult() {
      try {
         getFutureResult(UPDATE_TYPE_METADATA_FUTURE);
         logger.debug("The name change on the linked VMTX template of item {} is reverted.",
               libraryItemId);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         // A failed revert is only logged; the phase finishes the same way either way.
         logger.error("Failed to revert type metadata update for item {}", libraryItemId, cause);
      }
      return finish();
   }

   @Override
   public void postSuccessAuditEvent(Void result) {
      // On success, the modification is queued for the inventory publisher, recorded for change
      // data capture, and reported as an event.
      URI itemId = getEntityIdAsUri();
      invSvcPublisher.queueModifyChange(itemId, ItemModel.class);
      changeDataCapturer.recordModify(itemId, ItemModel.class);
      postEvent(ContentLibraryEventHelper.EventConstants.UPDATE_LIBRARY_ITEM, true);
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      postEvent(ContentLibraryEventHelper.EventConstants.UPDATE_LIBRARY_ITEM_FAIL, false);
   }

   private void postEvent(ContentLibraryEventHelper.EventConstants eventType,
         boolean success) {

      // The task moref comes from hook state under TaskParameters.TASK_MOREF; libraryId and
      // libraryName are still null if the run failed before phaseBegin set them.
      eventHelper.postLibraryItemEvent(
            eventType,
            getEntityIdAsUri(),
            libraryItemName,
            libraryId,
            libraryName,
            (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()),
            success);
   }
}
