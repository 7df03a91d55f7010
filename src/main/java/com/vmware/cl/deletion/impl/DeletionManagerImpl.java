/*
 * Turns file names into orphan file records and runs one DeleteOrphanFileActivity per record on
 * the activity executor. scheduleFileDeletions builds the records, saves them all in one call and
 * only then submits the activities. The order matters because each activity first looks its record
 * up by id and finishes at once if the row is missing. purgeOrphanFiles re-submits activities for
 * the records the repository reports as cleanable, such as those a periodic garbage collect task
 * picks up.
 */
package com.vmware.cl.deletion.impl;

import com.vmware.cl.deletion.DeletionManager;
import com.vmware.cl.deletion.activities.DeleteOrphanFileActivity;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.OrphanFileModel;
import com.vmware.cl.model.OrphanFileStatusEnum;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.repositories.OrphanFileRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * DeletionManager implementation.
 */
@Service("deletionManager")
public class DeletionManagerImpl implements DeletionManager {
   private static final Logger logger = LoggerFactory.getLogger(DeletionManagerImpl.class);

   @Autowired
   private FileRepository fileRepo;
   @Autowired
   private OrphanFileRepository orphanFileRepo;
   @Autowired
   private LibraryRepositoryUtil libraryRepoUtil;
   @Autowired
   private SimpleActivityExecutor executor;

   @Override
   public void scheduleFileDeletions(URI libraryId, URI libraryItemId, List<String> files) {
      // get storage uri to store with the orphan file model
      List<StorageModel> storages = libraryRepoUtil.getStorages(libraryId);
      // Every record made in this call gets the first storage of the library, and the storage URI
      // stays null when the library has none.
      URI storageUri = null;
      if (storages.size() > 0) {
         storageUri = storages.get(0).getStorageUri();
      }
      List<OrphanFileModel> orphanFiles = new ArrayList<OrphanFileModel>();
      for (String uniqueFileName : files) {
         FileModel file = fileRepo.findByLibraryItemIdAndUniqueName(libraryItemId, uniqueFileName);
         // With no file model, a record is still made under a fresh id, without href or size, so
         // the named content is still deleted from storage.
         if (file == null) {
            logger.debug(
                  "DeletionManager: file model cannot be found for file: {}, delete from storage anyway.", uniqueFileName);
            OrphanFileModel orphanFile = new OrphanFileModel();
            orphanFile.setId(ClsIdUtils.generateId());
            orphanFile.setStorageUri(storageUri);
            orphanFile.setLibraryId(libraryId);
            orphanFile.setLibraryItemId(libraryItemId);
            orphanFile.setUniqueName(uniqueFileName);
            orphanFile.setStatus(OrphanFileStatusEnum.DELETING);
            orphanFiles.add(orphanFile);
         } else {
            // file models with version 0 are skipped
            if (file.getVersion() == 0) {
               // A file model with version 0 gets no orphan record and no deletion activity.
               continue;
            }

            OrphanFileModel orphanFile = new OrphanFileModel();
            // The orphan record reuses the file model id, so the activity, which is created with
            // that id, targets the same identifier.
            orphanFile.setId(file.getId());
            orphanFile.setHref(file.getHref());
            orphanFile.setStorageUri(storageUri);
            orphanFile.setLibraryId(libraryId);
            orphanFile.setLibraryItemId(libraryItemId);
            orphanFile.setUniqueName(uniqueFileName);
            orphanFile.setStatus(OrphanFileStatusEnum.DELETING);
            orphanFile.setSize(file.getSize());
            orphanFiles.add(orphanFile);
         }
      }
      // write into orphan file model.
      orphanFileRepo.save(orphanFiles);

      // launch deletion activities.
      for (OrphanFileModel file : orphanFiles) {
         // Each activity deletes the content from storage with retries, then either removes the
         // record or marks it ERROR.
         DeleteOrphanFileActivity deleteActivity = new DeleteOrphanFileActivity(file.getLibraryId(), file.getLibraryItemId(), file.getId());
         executor.submit(deleteActivity);
      }
   }

   @Override
   public void purgeOrphanFiles() {

      List<OrphanFileModel> orphanFiles = findOrphanFiles();
      logger.debug("Orphan file purge - files to be deleted: {}", orphanFiles);
      for (OrphanFileModel file : orphanFiles) {
          DeleteOrphanFileActivity deleteActivity = new DeleteOrphanFileActivity(file.getLibraryId(),
                  file.getLibraryItemId(), file.getId());
          executor.submit(deleteActivity);
      }
   }

   private List<OrphanFileModel> findOrphanFiles() {
      // Which records count as cleanable is decided by the repository query, not here.
      return orphanFileRepo.findCleanableOrphanFiles();
   }

}
