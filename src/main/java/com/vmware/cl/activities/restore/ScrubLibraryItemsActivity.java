/*
 * Compares a library's items in the database with the folder names listed from storage, where a
 * folder name matches an item's id string. Items whose folder exists get a ScrubItemFilesActivity
 * submitted, and their folder name is removed from the list. Items with no folder get a
 * deleted-item event and a database reset. Items with type content outside library storage are
 * skipped. The names left in the list are folders with no database item, and each is reported as a
 * new item. phaseScrubItemFilesCompletion then gathers the child futures and fails with one
 * aggregate exception if any child failed.
 */
package com.vmware.cl.activities.restore;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vim.binding.vim.event.Event;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scrubs the items of a library against the item folders found on the
 * storage backing, scheduling the file scrub of each item in parallel.
 */
@TransientActivity
public class ScrubLibraryItemsActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory
         .getLogger(ScrubLibraryItemsActivity.class);

   private static final ScrubLibraryItemsActivity PHASES = Phases
         .of(ScrubLibraryItemsActivity.class);

   /**
    * Each child future is keyed by this prefix plus the item id, for example
    * "scrub-item-files-future-" followed by the id, so the id can be cut back out with substring
    * on failure.
    */
   private static final String SCRUB_ITEM_FILES_FUTURE_PREFIX =
         "scrub-item-files-future-";

   @Autowired
   private LibraryItemRepository itemRepository;

   @Autowired
   private LibraryItemRepositoryUtil itemRepositoryUtil;

   @Autowired
   private LibraryRepository libraryRepository;

   @Autowired
   private ContentLibraryEventHelper clEventHelper;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   @Autowired
   private StorageService storageService;

   @Autowired
   private TypeAdapterService typeAdapterService;

   // Parameters
   private List<String> itemFoldersOnStorageBacking;

   public ScrubLibraryItemsActivity() {
   }

   /**
    * The folder list is stored without copying, so the removals in phaseBegin also change the list
    * that the caller passed in.
    */
   public ScrubLibraryItemsActivity(URI libraryId,
         List<String> itemFoldersOnStorageBacking) {

      super(
            ClsIdUtils.generateActivityHandle(),
            libraryId);

      this.itemFoldersOnStorageBacking = itemFoldersOnStorageBacking;
   }

   @Override
   public Phase phaseBegin() {
      List<LibraryItemModel> itemModelsFromDb = itemRepository
            .findByLibraryId(getEntityIdAsUri());
      String libraryName = libraryRepository.findNameById(getEntityIdAsUri());

      // With no items and no folders there is nothing to match or report, so the activity finishes
      // without posting any event.
      if (itemModelsFromDb.size() == 0
            && itemFoldersOnStorageBacking.size() == 0) {
         logger.debug("Completed scrub for library item {}.", getEntityIdAsUri());
         return finish();
      }

      // files should be scrubbed in parallel for each item from this library
      for (LibraryItemModel itemModel : itemModelsFromDb) {
         // if type content for item is not on library storage, do not try to scrub item
         if (!typeAdapterService.isTypeContentInLibraryStorage(itemModel.getId())) {
            logger.debug(
                  "Type content for library item {} (ID: {}) with type {} is not on library storage. Skipping DB scrub.",
                  itemModel.getName(),
                  itemModel.getId(),
                  itemModel.getType());
         }
         else if (itemFoldersOnStorageBacking.contains(itemModel.getId().toString())) {
            // Reached only when the folder list contains this item's id string, meaning the item's
            // folder survived on storage.
            ListenableFuture<Void> future = scheduleItemFileScrub(itemModel);
            registerFuture(
                  SCRUB_ITEM_FILES_FUTURE_PREFIX + itemModel.getId().toString(),
                  future);

            // Removing the matched name means the list ends up holding only folders that no
            // database item claimed; remove(Object) drops the first equal entry.
            itemFoldersOnStorageBacking.remove(itemModel.getId().toString());
         } else {
            // scrub the item in the DB
            postMissingItemEvent(itemModel, libraryName);
            // The folder is gone, so on-disk state and size are recomputed from the item's latest
            // file records.
            updateDb(itemModel);
         }
      }

      // Raise an event for each item found on storage backing, but not in the DB.
      postNewItemsFoundEvent(itemFoldersOnStorageBacking, libraryName);

      // When no child was submitted, the next phase finds no futures and finishes successfully.
      return PHASES.phaseScrubItemFilesCompletion();
   }

   public Phase phaseScrubItemFilesCompletion() {
      Exception exception = null;
      // Every completed handle is read so that all failures are logged, not just the first.
      for (String futureHandle : getCompletedFutures()) {
         try {
            getFutureResult(futureHandle);
         } catch (Exception e) {
            // Strips the prefix to recover the item id for the log; every handle here was built as
            // prefix plus id in phaseBegin.
            String itemId = futureHandle.substring(SCRUB_ITEM_FILES_FUTURE_PREFIX.length());
            logger.error("Failed to scrub files for library item {} in library {}.",
                  itemId,
                  getEntityIdAsUri(),
                  e.getCause());

            // The first failure's cause becomes the cause of one RuntimeException, and every
            // failure, the first included, is attached as suppressed; for example, two failed
            // items give the first one's cause and two suppressed entries.
            if (exception == null) {
               exception = new RuntimeException();
               exception.initCause(e.getCause());
            }
            exception.addSuppressed(e);
         }
      }

      logger.debug("Completed scrub for items in library {}.", getEntityIdAsUri());
      if (exception == null) {
         return finish();
      }

      return finish(exception);
   }

   private ListenableFuture<Void> scheduleItemFileScrub(LibraryItemModel itemModel) {
      ScrubItemFilesActivity activity = new ScrubItemFilesActivity(
            getEntityIdAsUri(),
            itemModel.getId());
      return simpleExecutor.submit(activity);
   }

   private void postNewItemsFoundEvent(
         List<String> itemFoldersOnStorageBacking,
         String libraryName) {
      // Each leftover folder name is resolved against the library folder URI, and only the path of
      // the result is put in the event.
      URI libraryFolderUri = storageService.getLibraryFolderUri(getEntityIdAsUri());
      for (String itemFolderName : itemFoldersOnStorageBacking) {
         logger.info("Found new item folder {} in library {} on restore. Raising an event.",
               itemFolderName,
               getEntityIdAsUri());
         URI itemFolderUri = libraryFolderUri.resolve(itemFolderName);
         clEventHelper.postNewLibraryItemFoundEvent(
               getEntityIdAsUri(),
               libraryName,
               itemFolderName,
               itemFolderUri.getPath(),
               Event.EventSeverity.warning);
      }
   }

   /**
    * Reports a database item whose folder is missing on storage; the event carries both item and
    * library identity.
    */
   private void postMissingItemEvent(LibraryItemModel itemModel, String libraryName) {
      logger.info("Library item {}:{} not found on storage backing. Raising an event.",
            itemModel.getName(),
            itemModel.getId());
      clEventHelper.postLibraryItemEvent(
            ContentLibraryEventHelper.EventConstants.DELETED_ITEM_ON_RESTORE,
            itemModel.getId(),
            itemModel.getName(),
            itemModel.getLibraryId(),
            libraryName,
            null,
            true,
            Event.EventSeverity.warning);
   }

   /**
    * Recomputes the item's on-disk state and size from the files of its latest version.
    */
   private void updateDb(LibraryItemModel itemModel) {
      List<FileModel> fileModels = itemRepositoryUtil.getLatestFiles(itemModel.getId());
      itemRepositoryUtil.resetItemOnDiskAndSize(itemModel.getId(), fileModels);
   }
}
