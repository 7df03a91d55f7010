/*
 * Reconciles a restored library's database records with what its storage backing holds, as a chain
 * of phases in which each phase returns the next. phaseBegin lists the item folders on the
 * library's first storage without blocking. phaseCompleteListLibraryContent then passes that list
 * to a child ScrubLibraryItemsActivity, or, if the backing itself is gone, posts a failure event
 * and goes to phaseUpdateDb. Either branch may end by submitting
 * ScrubLibraryItemsTypeContentActivity and waiting for it. Futures travel between phases under
 * string handles, and libraryName, set in phaseBegin, is read by every later phase.
 */
package com.vmware.cl.activities.restore;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ScrubLibraryActivity extends SimpleTaskActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(ScrubLibraryActivity.class);
   /**
    * Static phase handle from Phases.of; each phase names its successor through it, for example
    * PHASES.phaseUpdateDb().
    */
   private static final ScrubLibraryActivity PHASES = Phases.of(ScrubLibraryActivity.class);

   /**
    * Handles under which child futures are registered; a phase can read a result only under the
    * same string that registered it.
    */
   private static final String LIST_LIBRARY_CONTENT_FUTURE = "list-library-content-future";
   private static final String SCRUB_LIBRARY_ITEMS_FUTURE = "scrub-library-items-future";
   private static final String SCRUB_LIBRARY_ITEMS_TYPE_CONTENT_FUTURE = "scrub-library-items-type-content-future";

   @Autowired
   private LibraryRepository libraryRepository;

   @Autowired
   private LibraryItemRepository itemRepository;

   @Autowired
   private LibraryItemRepositoryUtil itemRepositoryUtil;

   @Autowired
   private StorageService storageService;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   @Autowired
   private ContentLibraryEventHelper clEventHelper;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private TypeAdapterService typeAdapterService;

   /**
    * Filled in phaseBegin and kept across phases for logs, the failure event and the type-content
    * child, so it stays null if phaseBegin did not run.
    */
   private String libraryName;

   public ScrubLibraryActivity() {
   }

   public ScrubLibraryActivity(URI libraryId) {
      super(
            ClsIdUtils.generateActivityHandle(),
            libraryId,
            "com.vmware.content.Library.Scrub",
            null);
   }

   @Override
   public void initTarget() {
      // The task target is the library's managed object reference, derived from the entity id that
      // the constructor received.
      setTarget(idUtilityService.toLibraryMoref(getEntityIdAsUri()));
   }

   public Phase phaseBegin() {
      LibraryEntity libEntity = libraryRepository.findOne(getEntityIdAsUri());
      libraryName = libEntity.getName();
      // Only the first storage of the library is listed; an empty storage set makes
      // iterator().next() throw NoSuchElementException.
      URI storageUri = libEntity.getStorages().iterator().next().getStorageUri();
      Future<List<String>> future = storageService.listLibraryContent(
            getEntityIdAsUri(),
            storageUri);
      registerFuture(LIST_LIBRARY_CONTENT_FUTURE, future);

      return PHASES.phaseCompleteListLibraryContent();
   }

   public Phase phaseCompleteListLibraryContent() {
      List<String> itemFoldersOnStorageBacking = null;
      try {
         // The unchecked cast matches the Future<List<String>> registered in phaseBegin; a failed
         // listing arrives as an exception wrapping the storage error, which is why the cause is
         // inspected below.
         itemFoldersOnStorageBacking = (List<String>) getFutureResult(LIST_LIBRARY_CONTENT_FUTURE);
      } catch (Exception e) {
         // Only a missing backing is treated as an expected restore outcome; any other cause ends
         // the whole activity with that error.
         if (e.getCause() instanceof LibraryBackingNotFoundException) {
            logger.info("Library {}:{} was not found on storage backing. Raising a failure event.",
                  libraryName,
                  getEntityIdAsUri());
            // The warning event is tied to the running task through the task moref kept in hook
            // state.
            clEventHelper
                  .postLibraryFailureEvent(
                        ContentLibraryEventHelper.EventConstants.DELETED_LIBRARY_ON_RESTORE,
                        getEntityIdAsUri(),
                        libraryName,
                        (ManagedObjectReference) getHookState(
                              SimpleTaskActivity.TaskParameters.TASK_MOREF.toString()),
                        Event.EventSeverity.warning);
            // With no backing there are no folders to compare, so item folder scrubbing is skipped
            // and only the database records are reset.
            return PHASES.phaseUpdateDb();
         }
         logger.error(
               "Exception received while trying to check if the library {}:{} exists on the storage backing.",
               libraryName,
               getEntityIdAsUri(),
               e);
         return finish(e);
      }

      logger.debug(
            "Scheduling scrub for library items in library {}:{}. Item folders on storage: {}.",
            libraryName,
            getEntityIdAsUri(),
            itemFoldersOnStorageBacking);
      // The child takes the folder list as given and removes matched entries from it while it
      // runs.
      ScrubLibraryItemsActivity scrubItemsActivity = new ScrubLibraryItemsActivity(
            getEntityIdAsUri(),
            itemFoldersOnStorageBacking);
      ListenableFuture<Void> future = simpleExecutor.submit(scrubItemsActivity);
      registerFuture(SCRUB_LIBRARY_ITEMS_FUTURE, future);

      return PHASES.phaseScrubLibraryItemsCompletion();
   }

   public Phase phaseScrubLibraryItemsCompletion() {
      try {
         // Called for its exception only; a failed child item scrub ends this activity before any
         // type-content scrub.
         getFutureResult(SCRUB_LIBRARY_ITEMS_FUTURE);
      } catch (Exception e) {
         logger.error("Exception while scrubbing items in library {}.",
               getEntityIdAsUri(),
               e.getCause());
         return finish(e);
      }

      // On success this goes straight to submitting the type-content child, with no phase in
      // between.
      return scrubLibraryItemsTypeContent();
   }

   public Phase phaseUpdateDb() {
      // Items whose type content sits in library storage get their on-disk flag and size reset
      // from their latest files; the others are only noted and left for the type-content child.
      List<URI> itemIds = itemRepository.findAllIdsByLibraryId(getEntityIdAsUri());
      boolean itemNotInLibraryStorage = false;
      for (URI itemId : itemIds) {
         if (typeAdapterService.isTypeContentInLibraryStorage(itemId)) {
            List<FileModel> fileModels = itemRepositoryUtil.getLatestFiles(itemId);
            itemRepositoryUtil.resetItemOnDiskAndSize(itemId, fileModels);
         } else {
            // Records that at least one item keeps its type content outside library storage.
            if (!itemNotInLibraryStorage) {
               itemNotInLibraryStorage = true;
            }
         }
      }
      // The type-content child runs only when such an item exists; if every item was reset here,
      // the activity finishes at once.
      if (itemNotInLibraryStorage) {
         return scrubLibraryItemsTypeContent();
      } else {
         logger.debug("Finished scrubbing library {} after updating all item files", getEntityId());
         return finish();
      }
   }

   /**
    * Both the normal path and the missing-backing path share this step, so libraryName must
    * already be set when it is called.
    */
   private Phase scrubLibraryItemsTypeContent() {
      logger.debug(
            "Finished updating items on library storage, start scrubbing items not on library storage");

      ScrubLibraryItemsTypeContentActivity activity = new ScrubLibraryItemsTypeContentActivity(
            getEntityIdAsUri(),
            libraryName);
      ListenableFuture<Void> future = simpleExecutor.submit(activity);
      registerFuture(SCRUB_LIBRARY_ITEMS_TYPE_CONTENT_FUTURE, future);

      return PHASES.phaseScrubLibraryItemsTypeContentResult();
   }

   /**
    * Runs after the type-content child was submitted; its failure, if any, surfaces from the
    * future before the successful finish.
    */
   public Phase phaseScrubLibraryItemsTypeContentResult() {
      // check exceptions
      getUncheckedFutureResult(SCRUB_LIBRARY_ITEMS_TYPE_CONTENT_FUTURE);
      logger.debug("Finished scrubbing library {} after scrubbing item type content", getEntityId());
      return finish();
   }
}
