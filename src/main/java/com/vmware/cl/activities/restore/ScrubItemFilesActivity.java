package com.vmware.cl.activities.restore;

import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vim.event.Event;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity ScrubItemFilesActivity does the following for a library item after a restore:
 * a. If the item is not found on the storage backing, then
 *    i. Post an event that the item was deleted.
 *    ii. Reset the on-disk state and size of the item's files.
 * b. If a file is recorded in the DB but not on the disk, then
 *    i. Reset the file's on-disk state and size
 *    ii. Post an event that the file was deleted.
 * c. If a file exists on the disk, but not in the DB, then
 *    i. post an event that the file was not expected.
 **/

@TransientActivity
public class ScrubItemFilesActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerFactory.getLogger(ScrubItemFilesActivity.class);

   private static final ScrubItemFilesActivity PHASES =
         Phases.of(ScrubItemFilesActivity.class);
   private static final String LIST_ITEM_CONTENT_FUTURE = "list-item-content-future";
   /**
    * Used to match a DB entry named "disk.vmdk" to its on-disk companion "disk-flat.vmdk".
    */
   private static final String FLAT_VMDK_SUFFIX = "-flat.vmdk";
   private static final String VMDK_FILE_EXTENSION = ".vmdk";

   @Autowired
   private LibraryRepository libraryRepository;
   @Autowired
   private LibraryItemRepositoryUtil itemRepositoryUtil;
   @Autowired
   private LibraryItemRepository itemRepository;
   @Autowired
   private ContentLibraryEventHelper clEventHelper;
   @Autowired
   private StorageService storageService;

   private URI libraryId;
   private URI storageUri;
   /**
    * Names listed on the backing. Matched names are removed in phaseScrubItemFiles, so whatever
    * remains is a file not in the DB.
    */
   private List<String> filesOnStorageBacking;

   public ScrubItemFilesActivity() {
   }

   /**
    * Constructs ScrubItemFilesActivity
    * @param libraryId id of the library containing the item to be scanned
    * @param itemId id of the item to be scanned
    */
   public ScrubItemFilesActivity(URI libraryId, URI itemId) {
      super(ClsIdUtils.generateActivityHandle(),
            itemId);
      this.libraryId = libraryId;
   }

   @Override
   public Phase phaseBegin() {
      LibraryEntity libEntity = libraryRepository.findOne(libraryId);

      // Only the first storage of the library is listed and checked.
      storageUri = libEntity.getStorages().iterator().next().getStorageUri();
      Future<List<String>> future = storageService.listItemContent(libraryId, getEntityIdAsUri(),
            storageUri);
      registerFuture(LIST_ITEM_CONTENT_FUTURE, future);
      return PHASES.phaseListItemContentCompletion();
   }

   public Phase phaseListItemContentCompletion() {
      try {
         filesOnStorageBacking = getFutureResult(LIST_ITEM_CONTENT_FUTURE);
      } catch (Exception e) {
         // A missing item backing counts as the item having been deleted by the restore. The
         // activity posts an event, resets all of the item's latest files and finishes without
         // error.
         if (e.getCause() instanceof ItemBackingNotFoundException) {
            logger.info("Library item {} was not found on storage backing {}. Raising a failure "
                  + "event.", getEntityIdAsUri(), storageUri);
            String itemName = itemRepository.findNameById(getEntityIdAsUri());
            String libraryName = libraryRepository.findNameById(libraryId);
            clEventHelper.postLibraryItemEvent(
                  ContentLibraryEventHelper.EventConstants.DELETED_ITEM_ON_RESTORE,
                  getEntityIdAsUri(), itemName, libraryId, libraryName, null, true,
                  Event.EventSeverity.warning);
            List<FileModel> fileModels = itemRepositoryUtil.getLatestFiles(getEntityIdAsUri());
            //Reset the onDisk property and size of the item's files.
            itemRepositoryUtil.resetItemOnDiskAndSize(getEntityIdAsUri(), fileModels);
            return finish();
         }

         // Any other listing failure ends the activity with that error, and no file state is
         // changed.
         logger.error("Exception received while trying to check if the library {} exists on the "
               + "storage backing.", getEntityIdAsUri(), e);
         return finish(e);
      }

      return PHASES.phaseScrubItemFiles();
   }

   /*
   * Checks if the item's content on the storage backing contains all of the item's
   * file object(s) as per the DB. If it encounters a file in the DB not present on the storage
   * backing, the activity raises an event indicating that the file was deleted during a
   * restore operation. If the activity encounters a file on the storage backing not present in the
   * DB, it raises an event for this file. The on-disk state and size of the deleted files are
   * then reset.
   *
   * Note: The files listed for an item on the disk include the vmdk file along with its "-flat"
   * counterpart.
   */
   public Phase phaseScrubItemFiles() {
      List<FileModel> fileModelListFromDb = itemRepositoryUtil.getLatestFiles(getEntityIdAsUri());
      String itemName = itemRepository.findNameById(getEntityIdAsUri());
      String libraryName = libraryRepository.findNameById(libraryId);
      // With no files on either side there is nothing to compare or report.
      if ((fileModelListFromDb.size() == 0) && (filesOnStorageBacking.size() == 0)) {
         logger.debug("Completed scrub for files in item {} on storage backing {}.",
               getEntityIdAsUri(), storageUri);
         return finish();
      }

      List<FileModel> deletedFiles = new ArrayList<>();
      for (FileModel fileModel : fileModelListFromDb) {
         // Removing each matched name leaves the list holding only names the DB does not know.
         if (filesOnStorageBacking.contains(fileModel.getUniqueName())) {
            filesOnStorageBacking.remove(fileModel.getUniqueName());
            // The file in DB's name may list it as a vmdk file while the physical filesystem may
            // list it as a flat file. Hence, we remove the "-flat" variant to avoid raising an event
            // consequently.
            if (fileModel.getUniqueName().endsWith(VMDK_FILE_EXTENSION)) {
               // StringUtils.replace swaps every ".vmdk", so "disk.vmdk" becomes "disk-flat.vmdk".
               // If that name is absent, the removal does nothing.
               String flatFileName = StringUtils.replace(fileModel.getUniqueName(),
                     VMDK_FILE_EXTENSION, FLAT_VMDK_SUFFIX);
               filesOnStorageBacking.remove(flatFileName);
            }
            continue;
         }

         logger.debug("File {} in item {} not found on storage backing.", fileModel.getUniqueName(),
               getEntityIdAsUri());
         postMissingFileEvent(fileModel, libraryName, itemName);
         deletedFiles.add(fileModel);
      }

      // On-disk state and size are reset only for files found missing; matched files keep their
      // state.
      if (deletedFiles.size() != 0) {
         itemRepositoryUtil.resetItemOnDiskAndSize(getEntityIdAsUri(), deletedFiles);
      }
      // Called only after all matching, because it reports every name still left in the list.
      postNewFileFoundEvent(filesOnStorageBacking, libraryName, itemName);
      logger.debug("Completed scrub for files in item {} on storage backing {}.",
            getEntityIdAsUri(), storageUri);
      return finish();
   }

   private void postMissingFileEvent(FileModel fileModel, String libraryName, String itemName) {
      logger.info("File {}:{} in library item {} not found on storage backing. Raising an event.",
            fileModel.getName(), fileModel.getId(), getEntityIdAsUri());
      clEventHelper.postLibraryItemFileEvent(
            ContentLibraryEventHelper.EventConstants.DELETED_FILE_ON_RESTORE, libraryId,
            libraryName, getEntityIdAsUri(), itemName, fileModel.getId(), fileModel.getName(),
            null, Event.EventSeverity.warning);
   }

   /**
    * The list passed in has already had every matched DB file removed; each remaining name gets
    * one warning event.
    */
   private void postNewFileFoundEvent(List<String> filesOnStorageBacking, String libraryName,
         String itemName) {
      URI itemFolderUri = storageService.getItemFolderUri(libraryId, getEntityIdAsUri());
      for (String fileName : filesOnStorageBacking) {
         logger.info("Found new file {} in item {}. Raising an event.", fileName,
               getEntityIdAsUri());
         // Gives the event the file's location within the item folder; the event has no file id
         // because the DB has no record of the file.
         URI fileUri = itemFolderUri.resolve(fileName);
         clEventHelper.postLibraryItemFileEvent(
               ContentLibraryEventHelper.EventConstants.NEW_FILE_ON_RESTORE, libraryId,
               libraryName, getEntityIdAsUri(), itemName, null, fileName, fileUri.getPath(),
               Event.EventSeverity.warning);
      }
   }
}
