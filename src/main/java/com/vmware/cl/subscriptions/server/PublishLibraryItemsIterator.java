package com.vmware.cl.subscriptions.server;

import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.tagging.Tag;
import com.vmware.cl.tagging.TaggingService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * Iterates over all the items of a given library. It takes care of paging and always
 * returns to user only the latest version of each item.
 */
public class PublishLibraryItemsIterator implements Iterator<PublisherLibraryItem> {
   /**
    * Counts database records per page, not items. An item with several versions or files takes
    * several records, and its records can span two pages.
    */
   private static final int GET_ITEMS_BATCH_SIZE = 100;

   private LibraryItemRepository libraryItemRepo;

   private TaggingService taggingService;

   private URI libraryId;

   // Is there another item to iterate
   private boolean hasNext = false;

   // Paging data
   private int pageIndex = 0;
   /**
    * Stays null until the first hasNext() call, so building the iterator does not touch the
    * repository.
    */
   private Page<Object[]> currentPage = null;
   /**
    * Points at the first record of the next item to return. next() resumes from here.
    */
   private int currentRecordIndex = 0;

   public PublishLibraryItemsIterator(
      URI libraryId,
      LibraryItemRepository libraryItemRepo,
      TaggingService taggingService)
   {
      this.libraryId = libraryId;
      this.libraryItemRepo = libraryItemRepo;
      this.taggingService = taggingService;
   }

   @Override
   public boolean hasNext() {
      if (currentPage == null) {
         assert (pageIndex == 0);
         currentPage = loadPage(libraryId, pageIndex);
         // An empty library, or one with no vm-template items, ends iteration before any next()
         // call.
         hasNext = (currentPage.getNumberOfElements() > 0);
      }

      return hasNext;
   }

   @Override
   public PublisherLibraryItem next() {
      // Calling hasNext() here also loads the first page when a caller goes straight to next().
      if(! hasNext()) {
         throw new NoSuchElementException();
      }

      // In each iteration we look at the records in the page and add the most recent records for each item.
      // List of file models for the latest version of the library item
      List<FileModel> fileModels = new ArrayList<>();
      // Becomes false once a record of a different item is seen. That record is left unread at
      // currentRecordIndex for the following call.
      boolean sameLibraryItemModel = true;

      LibraryItemVersionModel latestVersionModel = null;
      List<Object[]> currentPageRecords = currentPage.getContent();
      // Current record of item currently being iterated
      LibraryItemModel latestItemModel = null;

      // Grouping works only because records are sorted by id, so all records of one item are
      // consecutive, even across a page boundary.
      while (sameLibraryItemModel) {
         for (int i = currentRecordIndex; i < currentPageRecords.size(); i++ ) {
            currentRecordIndex = i;
            Object[] currentRecord = currentPageRecords.get(currentRecordIndex);

            LibraryItemModel currentItemModel = (LibraryItemModel) currentRecord[0];
            LibraryItemVersionModel currentVersionModel = (LibraryItemVersionModel) currentRecord[1];
            FileModel fileModel = (FileModel) currentRecord[2];
            assert (currentItemModel != null);

            // Start accumulating new items
            if (latestItemModel == null) {
               latestItemModel = currentItemModel;
               latestVersionModel = currentVersionModel;
               fileModels.add(fileModel);
            } else if (latestItemModel.getId().equals(currentItemModel.getId())) {
               assert latestVersionModel != null;

               // Two different versions of the same item: check if current version is more recent
               if (! currentVersionModel.getId().equals(latestVersionModel.getId()) ) {
                  // When versions tie on both counters, the version seen first is kept. Its files
                  // are not replaced.
                  if (isMoreRecent(currentVersionModel, latestVersionModel)) {
                     // The version we have now is more recent so clear previous versions
                     fileModels.clear();
                     // We have a new latest version
                     latestVersionModel = currentVersionModel;
                     // Same id as before, so this only swaps in an equal item model.
                     latestItemModel = currentItemModel;
                     fileModels.add(fileModel);
                  }
               } else if (currentVersionModel.getId().equals(latestVersionModel.getId())) {
                  // Two different records for the same version. Different records are generated for different
                  // file models in the version. Put the fileModel in the list.
                  fileModels.add(fileModel);
               }
            } else {
               // We have finished iterating over the set of items corresponding to the item currently
               // being iterated. Return the item.
               sameLibraryItemModel = false;
               break;
            }
         }
         if (sameLibraryItemModel) {
            // we have reached the end of page. Need to load next page
            assert (currentRecordIndex == (currentPage.getNumberOfElements() - 1));
            if (currentPage.hasNext()) {
               pageIndex++;
               currentPage = loadPage(libraryId, pageIndex);
               // set record index to start from the starting of new page
               currentRecordIndex = 0;
               currentPageRecords = currentPage.getContent();
            } else {
               // The last page is used up. The item gathered so far is still returned, and later
               // calls will throw.
               hasNext = false;
               break;
            }
         } else {
            // A record of another item remains, so there is at least one more item.
            hasNext = true;
         }
      }

      assert(latestItemModel != null);
      assert(latestVersionModel != null);
      assert(latestItemModel.getId().equals(latestVersionModel.getLibraryItemId()));

      // Each returned item makes one tagging service call.
      PublisherLibraryItem item = toPublisherLibraryItem(latestVersionModel, latestItemModel);

      return item;
   }

   @Override
   public void remove() {
      // Read-only: records cannot be removed through this iterator.
      throw new UnsupportedOperationException();
   }

   /**
    * Read a page from the DB. The items in the page are returned in ascending order of their IDs.
    */
   private Page<Object[]> loadPage(URI libraryId, int pageOffset) {
      Sort sort = new Sort(Sort.Direction.ASC, "id");

      // Page numbers start at 0, and each page holds up to 100 records.
      PageRequest pageRequest = new PageRequest(pageOffset, GET_ITEMS_BATCH_SIZE, sort);

      // Only items of type "vm-template" are listed. Other types are never returned.
      return libraryItemRepo.findLibraryItemDataByLibraryIdAndType(libraryId,
         "vm-template", pageRequest);
   }

   /**
    * Content version decides first, and metadata version only breaks a tie. Content 3/meta 1 beats
    * content 2/meta 9, and 2/5 beats 2/4. A null v2 counts as older.
    */
   private boolean isMoreRecent(LibraryItemVersionModel v1, LibraryItemVersionModel v2) {
      if (v2 == null) {
         return true;
      }

      if (v1.getContentVersion() > v2.getContentVersion()) {
         return true;
      } else if (v1.getContentVersion() == v2.getContentVersion()) {
         if (v1.getMetadataVersion() > v2.getMetadataVersion()) {
            return true;
         }
      }
      return false;
   }

   private PublisherLibraryItem toPublisherLibraryItem(LibraryItemVersionModel versionModel, LibraryItemModel itemModel) {
      PublisherLibraryItem item = new PublisherLibraryItem();
      item.setId(itemModel.getId().toString());
      item.setName(versionModel.getName());
      item.setDescription(versionModel.getDescription());
      item.setType(itemModel.getType());
      item.setContentVersion(versionModel.getContentVersion());
      item.setMetadataVersion(versionModel.getMetadataVersion());
      item.setMetadataGenerationNum(versionModel.getMetadataGenerationNum());
      item.setTags(getItemTags(versionModel, itemModel));
      item.setSize(versionModel.getSize());

      return item;
   }

   private List<PublisherTag> getItemTags(LibraryItemVersionModel versionModel, LibraryItemModel itemModel) {
      List<PublisherTag> publisherTags = new ArrayList<>();

      // Add general tags
      List<Tag> tagList = taggingService.get(itemModel.getId());
      for (Tag tag : tagList) {
         publisherTags.add(new PublisherTag(tag.getKey(), tag.getValue(), "GENERAL"));
      }

      // Add type metadata as a system tag
      String typeAdapterData = versionModel.getTypeAdapterData();
      // The SYSTEM tag is added only when the version carries type adapter data.
      if (typeAdapterData != null) {
         publisherTags.add(new PublisherTag("type-metadata", typeAdapterData, "SYSTEM"));
      }

      return publisherTags;
   }

}
