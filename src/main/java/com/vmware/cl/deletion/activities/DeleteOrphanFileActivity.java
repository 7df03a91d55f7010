package com.vmware.cl.deletion.activities;

import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.model.OrphanFileModel;
import com.vmware.cl.model.OrphanFileStatusEnum;
import com.vmware.cl.repositories.OrphanFileRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This Activity deletes the contents of the orphan file from the backing storage and removes
 * the orphan file from the database. It will check file deletion status and retry if file
 * deletion failed, up to the configured maximum number of retries, at an interval of
 * FILE_DELETE_RETRY_INTERVAL seconds.
 */
public class DeleteOrphanFileActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(DeleteOrphanFileActivity.class);

   /**
    * The returns of PHASES.phaseBegin() and PHASES.phaseComplete() select which phase runs next.
    */
   private static final DeleteOrphanFileActivity PHASES =
         Phases.of(DeleteOrphanFileActivity.class);

   /** Retry interval in second for delete a file. **/
   private static final int FILE_DELETE_RETRY_INTERVAL = 60;

   /** The key for the future that will be polled for task completion. */
   private static final String DELETE_FILE_FUTURE = "delete-file-future";

   @Autowired
   private OrphanFileRepository orphanFileRepo;
   @Autowired
   private StorageService storageService;
   @Autowired
   private ClsConfiguration configuration;

   // parameters local to the activity instance, but do not need to be persisted.
   private URI libraryId;     // library id
   private URI libraryItemId; // library item id
   private URI orphanFileId;
   private int maxRetryCount; // the maximum number of the times the file deletion will be retried
   /**
    * Null means phaseBegin has not run yet for this activity.
    */
   private Integer retryCount; // retry count for the current file deletion.

   /**
    * No-argument constructor, should not be called directly.
    */
   public DeleteOrphanFileActivity() {
   }

   /**
    * The constructor for instantiating DeleteOrphanFileActivity class.
    *
    * @param libraryId
    *           the library id.
    * @param libraryItemId
    *           the library item id.
    * @param orphanFileId
    *           the id of the orphan file.
    */
   public DeleteOrphanFileActivity(URI libraryId, URI libraryItemId, URI orphanFileId) {
      super(ClsIdUtils.generateActivityHandle(), orphanFileId);

      this.libraryId = libraryId;
      this.libraryItemId = libraryItemId;
      this.orphanFileId = orphanFileId;
      retryCount = null;
   }

   /**
    * <p>
    * The first phase of the activity. This phase checks whether the previous file
    * deletion operation succeeded. If it did, the orphan file is removed from the
    * database. Otherwise the deletion is started again and this phase is executed
    * again after FILE_DELETE_RETRY_INTERVAL seconds until the file deletion succeeds
    * or the maximum retry limit is reached.
    * </p>
    */
   public Phase phaseBegin() {

      OrphanFileModel orphanFile = orphanFileRepo.findOne(orphanFileId);
      if (orphanFile == null) {
         logger.warn("orphan file by id {} cannot be found.", orphanFileId);
         // A missing record finishes the activity without touching storage.
         return finish();
      }

      // Later passes first check the deletion that the previous pass started and registered under
      // DELETE_FILE_FUTURE.
      if (retryCount != null) { // not first time failed to delete file, retry
          try {

              getFutureResult(DELETE_FILE_FUTURE);

              // Removes the orphan file from database.
              fileDeleteSuccess(orphanFile);
              return finish();


          } catch (StorageBackingNotFoundException e) {
              logger.error(
                      "Failed to delete content of orphan file {} from item {}, library {},"
                      + " because datastore has been removed.", orphanFileId, libraryItemId, libraryId, e);
              // The decrement below makes this -1, so one more deletion is started and then
              // phaseComplete checks it.
              retryCount = 0; // don't try again since associated datastore is not available

              // continue and wait before retrying
          } catch (RuntimeException e) {
              // DB or other exceptions might happen.
              logger.error("Delete file {} from storage interrupted.", orphanFile.getUniqueName(), e);

              // continue and wait before retrying
          }  catch (ExecutionException e) {
              Throwable t = e.getCause();
              logger.error("Delete file {} from storage failed.", orphanFile.getUniqueName(), t);

              // continue and wait before retrying
          }

          // This holds the executing thread for 60 seconds between attempts. An interrupt only
          // cuts the wait short and the retry still starts.
          try {
              // wait for FILE_DELETE_RETRY_INTERVAL before polling again
              Thread.sleep(FILE_DELETE_RETRY_INTERVAL * 1000);
          } catch (InterruptedException e) {
              // someone interrupted us, maybe waiting, not a big deal
              logger.debug("Wait for retry file ({}) deletion interrupted.", orphanFileId, e);
          }
      } else {
          maxRetryCount = configuration
                  .getInt(ConfigKey.LIBRARY_GARBAGECOLLECT_MAX_FILE_DELETE_RETRIES);
          // Seeds the countdown on the first pass.
          retryCount = maxRetryCount;
      }

      // A new deletion is started on every pass, including the last one, whose result only
      // phaseComplete reads.
      Future<Void> deletionFuture = deleteFileFromStorage(libraryId, libraryItemId, orphanFile.getUniqueName());
      registerFuture(DELETE_FILE_FUTURE, deletionFuture);

      assert retryCount != null; // retryCount is set in both branches above
      // With a maximum of 3, the passes run as 3→2, 2→1 and 1→0, giving three attempts. The last
      // attempt is checked in phaseComplete. A maximum of 1 or less gives a single attempt.
      retryCount--;

      if (retryCount > 0) { // go and check file delete again
          return PHASES.phaseBegin();
      } else {
          return PHASES.phaseComplete();
      }
   }

   /**
    * Deletes the file from the backing storage.
    *
    * @param libraryId the id of the library that holds the library item which the file is uploaded into
    * @param libraryItemId the id of the library item which the file is uploaded into
    * @param uniqueFileName the storage unique name of the file
    *
    * @return A future to deletion status
    */
   Future<Void> deleteFileFromStorage(URI libraryId, URI libraryItemId, String uniqueFileName)
           throws StorageBackingNotFoundException {

      logger.debug("DeleteOrphanFile: file deletion started for file {} (library: {}, library item: {}",
              uniqueFileName, libraryId, libraryItemId);

      List<String> fileNames = new ArrayList<>();
      fileNames.add(uniqueFileName);

      Future<Void> deletionFuture = storageService.deleteLibraryItemContent(libraryId, libraryItemId, fileNames);
      return deletionFuture;
   }

   public Phase phaseComplete() {

      // The record may have been removed while the last attempt ran.
      OrphanFileModel orphanFile = orphanFileRepo.findOne(orphanFileId);
      if (orphanFile == null) {
         logger.warn("orphan file by id {} cannot be found.", orphanFileId);
         return finish();
      }

      try {

         // Only the final attempt decides the outcome. Success removes the record, and any failure
         // keeps it with status ERROR.
         getFutureResult(DELETE_FILE_FUTURE);

         // Removes the orphan file from database.
         fileDeleteSuccess(orphanFile);

      } catch (StorageBackingNotFoundException e) {
         logger.error(
                 "Failed to delete content of orphan file {} from item {}, library {},"
                 + " because datastore has been removed.", orphanFileId, libraryItemId, libraryId, e);

          fileDeleteFailure(orphanFile);
      } catch (RuntimeException e) {
         // DB or other exceptions might happen.
         logger.error("Delete file {} from storge interrupted.", orphanFile.getUniqueName(), e);

         fileDeleteFailure(orphanFile);
      } catch (ExecutionException e) {
         Throwable t = e.getCause();
         logger.error("Cannot delete file {} from storge after maximum retry limit {} reached.",
                 orphanFile.getUniqueName(), maxRetryCount, t);

         fileDeleteFailure(orphanFile);
      }

      return finish();
   }

   /**
    * When the file is deleted from the backing storage, delete it from the database.
    * @param orphanFile the file whose content is to be deleted
    *
    */
   private void fileDeleteSuccess(OrphanFileModel orphanFile) {
      logger.debug("DeleteOrphanFile success: deleted orphan file {} from database.", orphanFile.getUniqueName());
      orphanFileRepo.delete(orphanFile);
   }

   /**
    * When all deletion retries are failed, mark the file status as ERROR.
    * @param orphanFile the file whose content is to be deleted
    *
    */
   private void fileDeleteFailure(OrphanFileModel orphanFile) {
      orphanFile.setStatus(OrphanFileStatusEnum.ERROR);
      orphanFileRepo.save(orphanFile);
   }

}
