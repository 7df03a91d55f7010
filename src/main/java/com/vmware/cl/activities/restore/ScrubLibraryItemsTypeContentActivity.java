/*
 * Finds every item in a library whose type content lies outside library storage, then resolves
 * those items a few at a time. Item ids are read in pages of PAGE_SIZE. Resolution futures are
 * submitted in batches of up to SCRUB_BATCH_SIZE, and the result phase starts the next batch until
 * itemResolveIndex reaches the end. Items whose resolution returns false are collected as orphans,
 * and only after all batches are their files deleted, their size reset and an event posted.
 * Resolution failures are merged into one exception, reported after orphan handling, so one failed
 * item does not stop cleanup of the others.
 */
package com.vmware.cl.activities.restore;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vim.event.Event;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

/**
 * For all library items whose type content is not on library storage, resolves
 * whether the type content is still available. Where it is not, the item files
 * are deleted and an event is posted.
 */
@TransientActivity
public class ScrubLibraryItemsTypeContentActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory
         .getLogger(ScrubLibraryItemsTypeContentActivity.class);

   private static final ScrubLibraryItemsTypeContentActivity PHASES = Phases
         .of(ScrubLibraryItemsTypeContentActivity.class);

   // Max number of items fetched to resolve the type content in one page
   private static final int PAGE_SIZE = 100;
   // Max number of items to resolve type content in one batch
   private static final int SCRUB_BATCH_SIZE = 5;

   private static final String RESOLVE_ITEM_TYPE_CONTENT_FUTURE_PREFIX =
         "resolve-item-type-content-future-";

   @Autowired
   private LibraryItemRepository itemRepository;

   @Autowired
   private LibraryItemRepositoryUtil itemRepositoryUtil;

   @Autowired
   private TypeAdapterService typeAdapterService;

   @Autowired
   private ContentLibraryEventHelper clEventHelper;

   private URI libraryId;
   private String libraryName;
   private List<URI> itemsToResolve;
   private Exception resolveItemTypeContentException;
   /**
    * Position in itemsToResolve of the next item to submit; it starts at zero and only grows,
    * which carries progress across batch phases.
    */
   private int itemResolveIndex;
   /**
    * Ids whose type content is gone, collected across all batches and processed once the last
    * batch is read.
    */
   private List<URI> orphanItems = new ArrayList<>();

   public ScrubLibraryItemsTypeContentActivity(URI libraryId, String libraryName) {
      super(ClsIdUtils.generateActivityHandle(), libraryId);
      this.libraryId = libraryId;
      this.libraryName = libraryName;
   }

   public Phase phaseBegin() {
      return resolveItemTypeContents();
   }

   private Phase resolveItemTypeContents() {

      int itemPageNumber = 0;
      itemsToResolve = new ArrayList<>();
      Page<URI> itemPage;
      do {
         logger.debug(
               "Getting paginated item list of library {} with type content to be resolved. Current page: {}.",
               libraryId,
               itemPageNumber);
         // Page numbers start at zero and are post-incremented; for example, 250 items are read as
         // pages 0, 1 and 2 holding 100, 100 and 50 ids, and hasNext is false after page 2.
         PageRequest pageRequest = new PageRequest(itemPageNumber++, PAGE_SIZE);
         itemPage = itemRepository.findAllIdsByLibraryId(libraryId, pageRequest);
         itemsToResolve.addAll(
               itemPage
                     .getContent()
                     .stream()
                     .filter(id -> !typeAdapterService.isTypeContentInLibraryStorage(id))
                     .collect(Collectors.toList()));
      } while (itemPage.hasNext());

      // If every item's type content is in library storage, nothing is resolved and the activity
      // finishes at once.
      if (!itemsToResolve.isEmpty()) {
         return batchResolveLibraryItemTypeContent();
      }
      return finish();
   }

   private Phase batchResolveLibraryItemTypeContent() {
      logger.debug("Start resolving type content for the following items: {}", itemsToResolve);
      // Submits at most SCRUB_BATCH_SIZE futures per round; for example, 12 items go out as
      // indexes 0–4, then 5–9, then 10–11, which takes three result phases.
      for (int i = 0; i < SCRUB_BATCH_SIZE && itemResolveIndex < itemsToResolve.size(); i++) {
         URI libraryItemId = itemsToResolve.get(itemResolveIndex);

         ListenableFuture<Boolean> future = typeAdapterService.resolveTypeContent(libraryItemId);
         // The handle is the prefix plus the item id, which the result phase cuts back into an id
         // with substring.
         registerFuture(RESOLVE_ITEM_TYPE_CONTENT_FUTURE_PREFIX + libraryItemId.toString(), future);
         itemResolveIndex++;
      }
      return PHASES.phaseBatchResolveLibraryItemTypeContentResult();
   }

   public Phase phaseBatchResolveLibraryItemTypeContentResult() {

      for (String futureHandle : getCompletedFutures()) {

         String libraryItemId = futureHandle.substring(
               RESOLVE_ITEM_TYPE_CONTENT_FUTURE_PREFIX
                     .length());
         try {
            // A false result means the type content could not be found anywhere, so the item is
            // marked as an orphan.
            boolean isTypeContentOnStorage = (Boolean) getFutureResult(futureHandle);
            if (!isTypeContentOnStorage) {
               orphanItems.add(URI.create(libraryItemId));
            }
         } catch (Exception e) {
            logger.error("Failed to resolve item type content for item {} on restore.",
                  libraryItemId,
                  e.getCause());
            // The first failure's cause becomes the cause of one Exception, and each failure's
            // cause is also attached as suppressed.
            if (resolveItemTypeContentException == null) {
               resolveItemTypeContentException = new Exception();
               resolveItemTypeContentException.initCause(e.getCause());
            }
            resolveItemTypeContentException.addSuppressed(e.getCause());
         }
      }

      // Unsubmitted items remain, so another batch goes out before orphans are handled or
      // exceptions are reported.
      if (itemResolveIndex < itemsToResolve.size()) {
         return batchResolveLibraryItemTypeContent();
      }

      // Update the orphan items, if any
      if (orphanItems.size() > 0) {
         return updateOrphanItems();
      }

      return checkExceptions();
   }

   private Phase updateOrphanItems() {
      logger.debug("The type content are no longer available for the following items: {}",
            orphanItems);
      for (URI itemId : orphanItems) {
         // Get latest item data
         LibraryItemData itemData = itemRepositoryUtil.getLatestData(itemId);
         // A missing latest data record is taken to mean the item was already deleted, so it is
         // skipped.
         if (itemData == null) {
            logger.debug("Item {} is already deleted", itemId);
            continue;
         }
         // Delete the item files
         itemRepositoryUtil.deleteItemFiles(itemData.getVersionModel().getId());
         // Reset the on-disk and size values of the item
         itemRepositoryUtil.resetItemOnDiskAndSize(itemId, Collections.emptyList());

         // Post an event on the UI
         postMissingItemContentEvent(itemData.getItemModel(), libraryName);
      }
      return checkExceptions();
   }

   private void postMissingItemContentEvent(LibraryItemModel itemModel, String libraryName) {
      logger.info("Content for library item {}:{} is no longer available. Raising an event.",
            itemModel.getName(),
            itemModel.getId());
      clEventHelper.postLibraryItemEvent(
            ContentLibraryEventHelper.EventConstants.MISSING_ITEM_CONTENT_ON_RESTORE,
            itemModel.getId(),
            itemModel.getName(),
            itemModel.getLibraryId(),
            libraryName,
            null,
            true,
            Event.EventSeverity.warning);
   }

   /**
    * Reached only after orphan handling, so orphans are cleaned up even when some resolutions
    * failed; the collected exception then fails the activity.
    */
   private Phase checkExceptions() {
      if (resolveItemTypeContentException != null) {
         return finish(resolveItemTypeContentException);
      }
      logger.debug("All item type content of library {} have been resolved and there are no exceptions.", libraryId);
      return finish();
   }

}
