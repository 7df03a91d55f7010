/*
 * Clears the stored content of one item in a subscribed, on-demand library and resets its version
 * history. phaseBegin validates the library and records whether it is zero-copy subscribed. A
 * zero-copy library skips storage work. Otherwise three asynchronous steps run in order: delete
 * the item content from storage, delete the type content, and recreate the item folder. Each phase
 * reads the previous future and finishes with its cause on failure. The file records of every
 * version are then deleted, and the newest version is kept with content version 1 and size 0 while
 * the older versions are removed. A successful run publishes a modify change for the item.
 */
package com.vmware.cl.storage.activities;

import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Delete library item content.
 */
public class EvictLibraryItemContentActivity extends
      SimpleTaskActivity<Void> implements AuditableSimpleActivity<Void> {
   private final static Logger logger =
         LoggerFactory.getLogger(EvictLibraryItemContentActivity.class);

   private static final EvictLibraryItemContentActivity PHASES =
         Phases.of(EvictLibraryItemContentActivity.class);

   /**
    * The key text differs from the constant name, but only the constant is used, so registration
    * and lookup agree.
    */
   private static final String DELETE_ITEM_CONTENT_FUTURE = "delete-file-backings-future";
   private static final String RECREATE_ITEM_FOLDER_FUTURE = "recreate-item-folder-future";
   private static final String DELETE_TYPE_CONTENT_FUTURE = "delete-type-content-future";
   
   @Autowired
   private LibraryItemRepository itemRepository;

   @Autowired
   private LibraryItemVersionRepository itemVersionRepo;

   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;

   @Autowired
   private InvSvcPublisher invSvcPublisher;

   @Autowired
   ChangeDataCapturer changeDataCapturer;

   @Autowired
   private StorageService storageService;
   
   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;
   
   @Autowired
   private LibraryRepository libraryRepository;

   @Autowired
   private IdUtilityService idUtilityService;
   
   @Autowired
   private LibraryUtilityService libUtilityService;

   @Autowired
   private TypeAdapterService typeAdapterService;
   
   private URI libraryItemId;
   /**
    * Set in initTargetName; phaseBegin takes the library id from it, and the folder-recreation
    * error path uses its name.
    */
   private LibraryItemModel item;

   /**
    * Ordered newest first. deleteItemVersionFiles reads this list, and phaseCleanItemVersion
    * removes entries from it.
    */
   private List<LibraryItemVersionModel> versionModels;
   
   private boolean isZeroCopySubscribed = false;
   
   public EvictLibraryItemContentActivity() {
   }

   public EvictLibraryItemContentActivity(URI libraryItemId) {
      // The handle is made unique with an item-based prefix, and the item id becomes the entity
      // id.
      super(ClsIdUtils.generateUniqueActivityHandle("evict-item-" + libraryItemId),
            libraryItemId, "com.vmware.content.LibraryItem.DeleteContent", null);
      this.libraryItemId = libraryItemId;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryItemMoref(libraryItemId));
   }

   @Override
   public void initTargetName() {
      item = libraryItemValidator.checkLibraryItemExists(libraryItemId);
      setTargetName(item.getName());
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.LibraryItem.DeleteContent";
   }

   /**
    * Failures post nothing here; only postSuccessAuditEvent emits change records.
    */
   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
   }

   @Override
   public Phase phaseBegin() {
      // Any failed check throws before anything is deleted.
      LibraryEntity viLibrary = libraryValidator.checkLibraryExists(item.getLibraryId());
      libraryValidator.checkLibraryIsSubscribed(viLibrary);
      libraryValidator.checkLibraryIsSubscribedOnDemand(viLibrary);
      if (libUtilityService.isZeroCopySubscribed(viLibrary)) {
         isZeroCopySubscribed = true;
      }
      return PHASES.phaseGetItemVersions();
   }
   
   @Transactional
   public Phase phaseGetItemVersions() {
      versionModels = itemVersionRepo.findByLibraryItemIdOrderByCreationDateDesc(libraryItemId);
      
      if (isZeroCopySubscribed) {
         // no backings to delete on an on-demand subscription
         logger.debug("The item {} from a zero copy subscribed library, ignoring evicting content.",
                      libraryItemId);
         // For zero copy, storage content deletion, type content deletion and folder recreation
         // are all skipped, and only the version file records are cleared.
         return deleteItemVersionFiles();
      }
      
      return deleteItemContent();
   }
   
   private Phase deleteItemContent() {
      // The library id is read again from the repository instead of from the item loaded in
      // initTargetName.
      LibraryItemModel libraryItem = itemRepository.findOne(this.libraryItemId);
      URI libraryId = libraryItem.getLibraryId();
      
      logger.info("Deleting library item {} content", this.libraryItemId);
      
      try {
         Future<?> deleteFuture =
            storageService.deleteLibraryItemContent(libraryId, this.libraryItemId);
         registerFuture(DELETE_ITEM_CONTENT_FUTURE, deleteFuture);
      } catch (StorageBackingNotFoundException e) {
         logger.warn("Storage backing for library item {} cannot be found. Content will not be removed "
               + "from storage, but library item will be evicted", libraryItemId);
         return deleteItemVersionFiles();
      }
      
      return PHASES.phaseDeleteItemContentResult(libraryId);
   }

   public Phase phaseDeleteItemContentResult(URI libraryId) {
      try {
         getFutureResult(DELETE_ITEM_CONTENT_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.error("Deleting the content of library item {} failed.",
               this.libraryItemId, cause);
         return finish(cause);
      }

      // Type content is deleted only after the storage content deletion succeeded.
      return deleteTypeContent(libraryId);
   }

   private Phase deleteTypeContent(URI libraryId) {
      logger.info("Deleting library item {} type content", this.libraryItemId);
      Future<?> deleteFuture = typeAdapterService.deleteTypeContent(libraryItemId);
      registerFuture(DELETE_TYPE_CONTENT_FUTURE, deleteFuture);

      return PHASES.phaseDeleteTypeContentResult(libraryId);
   }

   public Phase phaseDeleteTypeContentResult(URI libraryId) {
      try {
         getFutureResult(DELETE_TYPE_CONTENT_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.error("Deleting the type content of library item {} failed.",
         this.libraryItemId, cause);
         return finish(cause);
      }
      
      // The item folder is recreated after its content is removed, so the item is left with an
      // empty folder.
      Future<?> recreateFuture =
         storageService.createLibraryItemContent(libraryId, this.libraryItemId);
      registerFuture(RECREATE_ITEM_FOLDER_FUTURE, recreateFuture);

      return PHASES.phaseRecreateItemFolderResult();
   }

   public Phase phaseRecreateItemFolderResult() {
      try {
         getFutureResult(RECREATE_ITEM_FOLDER_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         // A missing library backing is thrown as NotAllowedInCurrentState, with the library name
         // and id, instead of ending through finish.
         if (cause instanceof LibraryBackingNotFoundException) {
            String libraryName = libraryRepository.findNameById(item.getLibraryId());
            logger.error("Failed to evict library item {} (ID: {}) in library {} (ID: {}) since the storage"
                                + " backing associated with the library does not exist.",
                         item.getName(), getEntityIdAsUri(),
                         libraryName, item.getLibraryId(),
                         e);
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class, 
                                         MessageKeys.invalid_library_backing_does_not_exist,
                                         new Object[]
                                         { libraryName, item.getLibraryId() });
         }
         else {
            logger.error("Error while recreating folder for library item {} during item eviction",
                         libraryItemId, cause);
            return finish(cause);
         }
      }

      return deleteItemVersionFiles();
   }

   private Phase deleteItemVersionFiles() {
      // File records are deleted for every version, including the one phaseCleanItemVersion keeps.
      for (LibraryItemVersionModel versionModel : versionModels) {
         itemRepoUtil.deleteItemFiles(versionModel.getId());
      }
      return PHASES.phaseCleanItemVersion();
   }

   public Phase phaseCleanItemVersion() {
      // For versions [v3, v2, v1], v3 is saved with content version 1 and size 0, and v2 and v1
      // are deleted. An empty list changes nothing.
      if (!versionModels.isEmpty()) {
         LibraryItemVersionModel versionModel = versionModels.remove(0);
         versionModel.setContentVersion(1L);
         versionModel.setSize(0L);
         itemVersionRepo.save(versionModel);
         // After the removal above, the list holds only the older versions.
         itemVersionRepo.delete(versionModels);
      }

      return finish();
   }

   @Override
   public void postSuccessAuditEvent(Void result) {
      // post change messages
      this.invSvcPublisher.queueModifyChange(this.libraryItemId, ItemModel.class);
      // Both records are modify changes of ItemModel keyed by the item id.
      this.changeDataCapturer.recordModify(this.libraryItemId, ItemModel.class);
   }

}
