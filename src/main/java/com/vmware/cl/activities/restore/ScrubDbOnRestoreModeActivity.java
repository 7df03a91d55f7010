package com.vmware.cl.activities.restore;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.restore.RestoreMarkerFileHandler;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * Scrubs every library modified before the restore time, in batches, then deletes the restore
 * marker file.
 */
@TransientActivity
public class ScrubDbOnRestoreModeActivity extends SimpleTaskActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(ScrubDbOnRestoreModeActivity.class);

   private static final ScrubDbOnRestoreModeActivity PHASES =
         Phases.of(ScrubDbOnRestoreModeActivity.class);

   /**
    * Page size for id lookups. For example, 250 matching libraries are read as pages 0, 1 and 2 of
    * 100, 100 and 50.
    */
   private static final int PAGE_SIZE = 100;

   /**
    * Limits how many library scrubs are in flight at once. For example, 12 libraries run as
    * batches of 5, 5 and 2.
    */
   private static final int LIB_SCRUB_BATCH_SIZE = 5;

   private static final String SCRUB_LIBRARY_FUTURE_PREFIX = "scrub-library-future-";

   private static final String DELETE_MARKER_FILE_FUTURE = "delete-marker-file-future";

   @Autowired
   private LibraryRepository libraryRepository;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private RestoreMarkerFileHandler markerFileHandler;

   private ArrayList<URI> librariesToScrub;

   private Exception scrubLibraryException;

   private Calendar restoreTime;

   /**
    * Starts at 0 and is kept across phases; it points at the next library to submit.
    */
   private int libraryScrubIndex;

   public ScrubDbOnRestoreModeActivity(Calendar restoreTime) {
      super(ClsIdUtils.generateActivityHandle(), // handle
            ClsIdUtils.generateId(), // id doesn't matter, we will set the target anyway
            "com.vmware.content.Scrub",
            null);
      this.restoreTime = restoreTime;
   }

   /**
    * {@inheritDoc}
    *
    */
   @Override
   public void initTarget() {
      // Set target moref to root folder as this activity needs to be reported to VC
      setTarget(idUtilityService.getRootFolderMoref());
   }


   /**
    * Fetches the paginated list of ids of the libraries modified before the restore time
    * and initiates an activity to scrub each one.
    * @return the next phase of the activity
    */
   @Override
   public Phase phaseBegin() {
      int libraryPageNumber = 0;
      librariesToScrub = new ArrayList<>();
      Page<URI> libraryPage;
      // All ids are gathered before any scrub starts. The page number is incremented after use, so
      // the first request is for page 0.
      do {
         logger.debug("Getting paginated list of libraries to scrub. Current page: {}.",
               libraryPageNumber);
         PageRequest pageRequest = new PageRequest(libraryPageNumber++, PAGE_SIZE);
         libraryPage =
               libraryRepository.findAllIdsModifiedBeforeDate(restoreTime, pageRequest);
         librariesToScrub.addAll(libraryPage.getContent());
      } while (libraryPage.hasNext());

      // With nothing to scrub, the flow goes straight to deleting the marker file.
      if (!librariesToScrub.isEmpty()) {
         logger.debug("Starting batch scrub of {} libraries.", librariesToScrub.size());
         return PHASES.phaseBatchScrubLibraries();
      } else {
         logger.info("Did not find any libraries that need scrubbing.");
         return PHASES.phaseDeleteMarkerFile();
      }
   }

   /**
    * Triggers the scrub activity for libraries in the list, LIB_SCRUB_BATCH_SIZE libraries
    * at a time.
    *
    * @return the next phase of the activity
    */
   public Phase phaseBatchScrubLibraries() {
      int i = 0;
      // Stops at the batch limit or at the end of the list, whichever comes first.
      while (i < LIB_SCRUB_BATCH_SIZE && libraryScrubIndex < librariesToScrub.size()) {
         URI libraryId = librariesToScrub.get(libraryScrubIndex);
         ScrubLibraryActivity activity = new ScrubLibraryActivity(libraryId);
         ListenableFuture<Void> future = simpleExecutor.submit(activity);
         // The library id is part of the key so each future is distinct and the id can be read
         // back from the key on failure.
         registerFuture(SCRUB_LIBRARY_FUTURE_PREFIX + libraryId.toString(), future);
         i++;
         libraryScrubIndex++;
      }

      return PHASES.phaseBatchScrubLibrariesComplete();
   }

   /**
    * Waits for completion of the library scrub futures and triggers the scrub on the next batch.
    * @return the next phase of the activity
    */
   public Phase phaseBatchScrubLibrariesComplete() {
      // Failures are collected rather than stopping the run, so every library in the batch is
      // still checked.
      for (String futureHandle : getCompletedFutures()) {
         try {
            getFutureResult(futureHandle);
         } catch (Exception e) {
            // extract the final part of the handle which is the library id
            String libraryId = futureHandle.substring(SCRUB_LIBRARY_FUTURE_PREFIX.length());

            logger.error("Failed to scrub DB for library {} on restore.", libraryId, e.getCause());
            // The first failure becomes the cause. Every failure, including the first, is also
            // added as suppressed.
            if (scrubLibraryException == null) {
               scrubLibraryException = new Exception();
               scrubLibraryException.initCause(e.getCause());
            }
            scrubLibraryException.addSuppressed(e.getCause());
         }
      }

      // Remaining libraries are handled first. The marker file is deleted only when no library
      // scrub failed.
      if (libraryScrubIndex < librariesToScrub.size()) {
         return PHASES.phaseBatchScrubLibraries();
      } else if (scrubLibraryException == null) {
         return PHASES.phaseDeleteMarkerFile();
      } else {
         return finish(scrubLibraryException);
      }
   }

   /**
    * Deletes the marker file on completing the scrub.
    *
    * @return the next phase of the activity
    */
   public Phase phaseDeleteMarkerFile() {
      logger.debug("Deleting the post-restore marker file");
      ListenableFuture<?> future = markerFileHandler.deleteMarkerFile();
      registerFuture(DELETE_MARKER_FILE_FUTURE, future);
      return PHASES.phaseDeleteMarkerFileCompletion();
   }

   public Phase phaseDeleteMarkerFileCompletion() {
      try {
         getFutureResult(DELETE_MARKER_FILE_FUTURE);
      } catch (Exception e) {
         logger.error("Failed to delete marker file.", e.getCause());
         // Finishes with the cause, the marker handler's own error, not the wrapper.
         return finish(e.getCause());
      }

      return finish();
   }
}
