/*
 * Purges content left behind by older versions of a library item, as a cancelable activity of up
 * to three phases. phaseBegin looks up the current version, collects the item's files that are
 * older than that version's creation date into two parallel lists held in fields, and chooses the
 * next phase. phaseDeleteOrphanFiles hands the collected file names to the storage service to
 * schedule their deletion. That phase is skipped when no files were found or the library is
 * zero-copy subscribed. phaseCleanOrphanVersionData then removes older versions and their file,
 * type adapter and metadata records from the database, and finishes. Each phase checks for
 * cancellation before it does any work.
 */
package com.vmware.cl.storage.activities;

import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.model.MetadataModel;
import com.vmware.cl.model.TypeAdapterModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.MetadataRepository;
import com.vmware.cl.repositories.TypeAdapterRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@PropagateCancelation
public class PurgeLibraryItemVersionContentActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(PurgeLibraryItemVersionContentActivity.class);
   private static final PurgeLibraryItemVersionContentActivity PHASES = Phases.of(PurgeLibraryItemVersionContentActivity.class);

   @Autowired
   private LibraryRepository libRepo;

   @Autowired
   private LibraryItemRepository itemRepository;

   @Autowired
   private LibraryItemVersionRepository itemVersionRepo;

   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;

   @Autowired
   private FileRepository fileRepo;

   @Autowired
   private MetadataRepository metadataRepo;

   @Autowired
   private StorageService storageService;

   @Autowired
   private TypeAdapterRepository typeAdapterRepository;

   @Autowired
   private LibraryUtilityService libUtilityService;

   /**
    * Set only by the three-argument constructor; the no-argument constructor leaves all three
    * null.
    */
   private URI libraryId;
   private URI libraryItemId;
   private URI currentLibraryItemVersionId;
   /**
    * Filled in phaseBegin and read by the later phases, so a later phase entered without
    * phaseBegin would see null. Index i here and index i in orphanFileIds refer to the same file.
    */
   private List<String> orphanFileNames;
   private List<URI> orphanFileIds;

   public PurgeLibraryItemVersionContentActivity() {
   }

   public PurgeLibraryItemVersionContentActivity(URI libraryId, URI libraryItemId, URI currentLibraryItemVersionId) {
      super(ClsIdUtils.generateActivityHandle(), currentLibraryItemVersionId);
      this.libraryId = libraryId;
      this.libraryItemId = libraryItemId;
      this.currentLibraryItemVersionId = currentLibraryItemVersionId;
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   /**
    * Called first in every phase, so a cancel request takes effect only at the next phase
    * boundary, never partway through a phase's deletions.
    */
   private void cancelIfRequested() {
      if (isCanceled()) {
         logger.info("Activity cancelled.");
         throw new CancellationException();
      }
   }

   public Phase phaseBegin() {
      cancelIfRequested();

      LibraryItemVersionModel itemVersion = itemVersionRepo.findOne(currentLibraryItemVersionId);
      if (itemVersion == null) {
         logger.error("Library item version id {} not found.", currentLibraryItemVersionId);
         throw new NotFound();
      }

      // collect files of the item that are older than the current version's creation date
      List<FileModel> unUsedFiles = fileRepo.findOldFilesByItemVersionCreationDate(
            libraryItemId, itemVersion.getCreationDate());

      orphanFileNames = new ArrayList<>();
      orphanFileIds = new ArrayList<>();
      // Example: files with ids A, A, B give ids [A, B] and the unique names of the first A and of
      // B. List.contains makes this quadratic in the number of files.
      for (FileModel file : unUsedFiles) {
         // this is file id list without duplications
         if (!orphanFileIds.contains(file.getId())) {
            orphanFileIds.add(file.getId());
            orphanFileNames.add(file.getUniqueName());
         }
      }

      // The two lists always grow together, so their sizes are equal and either check alone
      // decides this case.
      if (orphanFileIds.size() == 0 && orphanFileNames.size() == 0) {
         logger.debug("No orphan files found for library item {}.", libraryItemId);
         return PHASES.phaseCleanOrphanVersionData();
      } else {
         LibraryEntity libModel = libRepo.findOne(libraryId);
         // For a zero-copy subscribed library, storage is left untouched, but its old version
         // records are still cleaned from the database.
         if (libUtilityService.isZeroCopySubscribed(libModel)) {
            // don't delete orphan files from storage for zero-copy subscribed library
            logger.debug("Library {} is a zero-copy subscribed library, content referenced by files will not be purged for item {}.",
                  libraryId, libraryItemId);
            return PHASES.phaseCleanOrphanVersionData();
         } else {
            return PHASES.phaseDeleteOrphanFiles();
         }
      }
   }

   public Phase phaseDeleteOrphanFiles() {
      cancelIfRequested();

      LibraryEntity library = libRepo.findOne(libraryId);
      if (library == null) {
         logger.error("Library not found: {}.", libraryId);
         throw new NotFound();
      }

      LibraryItemModel libraryItem = itemRepository.findOne(libraryItemId);
      if (libraryItem == null) {
         logger.error("Library item not found: {}.", libraryItemId);
         throw new NotFound();
      }

      // nothing to delete from storage
      if (orphanFileNames.size() == 0) {
         return PHASES.phaseCleanOrphanVersionData();
      }

      // schedule file deletion in storage
      logger.debug("Schedule file deletions from storage for library item {}: {}", libraryItemId, orphanFileNames);
      // Deletion is only scheduled and not awaited, so this phase can return before the storage
      // content is gone.
      storageService.scheduleFileDeletions(libraryId, libraryItemId, orphanFileNames);

      return PHASES.phaseCleanOrphanVersionData();
   }

   public Phase phaseCleanOrphanVersionData() {
      cancelIfRequested();

      // Logs orphanFileIds, but the removal below works per version through deleteItemFiles, not
      // through these ids.
      logger.debug("Purge files from database for library item {}: {}", libraryItemId, orphanFileIds);

      // delete old version and associated content
      LibraryItemVersionModel itemVersion = itemVersionRepo.findOne(currentLibraryItemVersionId);
      // Old versions are selected again here by creation date, independently of the file lists
      // built in phaseBegin.
      List<LibraryItemVersionModel> versionModels =
            itemVersionRepo.findOldVersionWithoutFilesByCreationDate(
                  itemVersion.getLibraryItemId(), itemVersion.getCreationDate());
      logger.debug("Purge old versions (count: {}) from database for library item {}",
            versionModels.size(), libraryItemId);

      // For each old version, the file, type adapter and metadata records are removed before the
      // version itself, so none are left referring to a deleted version.
      for (LibraryItemVersionModel itemVersionModel : versionModels) {
         itemRepoUtil.deleteItemFiles(itemVersionModel.getId());

         List<TypeAdapterModel> typeAdapterModels =
               typeAdapterRepository.findByVersionId(itemVersionModel.getId());
         typeAdapterRepository.delete(typeAdapterModels);

         List<MetadataModel> metadataModels =
               metadataRepo.findByEntityId(itemVersionModel.getId());
         metadataRepo.delete(metadataModels);

         itemVersionRepo.delete(itemVersionModel);
      }

      // finish
      return finish();
   }

}
