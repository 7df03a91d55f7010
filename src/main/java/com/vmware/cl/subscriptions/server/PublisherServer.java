/*
 * Serves a published library's content to subscribers, either one item by id or every item in a
 * library. getItem loads the item's latest data, runs the library and item-type checks, and maps
 * the result to a PublisherLibraryItem whose tags come from the tagging service plus an optional
 * system tag. getItems checks the library once and returns a lazy iterable. Each call to its
 * iterator() starts a new PublishLibraryItemsIterator, so the repository is queried only while the
 * caller iterates, not when getItems returns.
 */
package com.vmware.cl.subscriptions.server;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.tagging.Tag;
import com.vmware.cl.tagging.TaggingService;
import com.vmware.cl.validators.ItemTypeValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PublisherServer {

   @Autowired
   private LibraryItemRepository libraryItemRepo;

   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;

   @Autowired
   private TaggingService taggingService;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private ItemTypeValidator itemTypeValidator;

   /**
    * Fails with NotFound when the repository has no latest data for the id. The checks then run in
    * order: the library exists, the library is published, and the item type supports publishing.
    */
   public PublisherLibraryItem getItem(URI libraryItemId) {
      LibraryItemData data = itemRepoUtil.getLatestData(libraryItemId);
      if (data == null) {
         throw (NotFound) (VapiErrorBuilder.build(NotFound.class,
            MessageKeys.library_item_not_found,
            libraryItemId.toString()));
      }
      // The library is found through the item's own library id, so an item that exists but sits in
      // an unpublished library is still rejected.
      LibraryEntity libraryEntity = libraryValidator.checkLibraryExists(data.getItemModel().getLibraryId());
      libraryValidator.checkLibraryIsPublished(libraryEntity);
      itemTypeValidator.checkPublishIsSupported(data.getItemModel());

      return toPublisherLibraryItem(data.getVersionModel(), data.getItemModel());
   }

   /**
    * The item id is turned into a string, and the name, description, versions and size are read
    * from the version model, while the type is read from the item model.
    */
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

   /**
    * General tags come first, each with category "GENERAL", followed by at most one "SYSTEM" tag
    * keyed "type-metadata". For example, an item tagged a=1 and b=2 that has type adapter data
    * gets three entries, and only two if that data is null.
    */
   private List<PublisherTag> getItemTags(LibraryItemVersionModel versionModel, LibraryItemModel itemModel) {
      List<PublisherTag> publisherTags = new ArrayList<>();

      // Add general tags
      List<Tag> tagList = taggingService.get(itemModel.getId());
      for (Tag tag : tagList) {
         publisherTags.add(new PublisherTag(tag.getKey(), tag.getValue(), "GENERAL"));
      }

      // Add type metadata as a system tag
      String typeAdapterData = versionModel.getTypeAdapterData();
      if (typeAdapterData != null) {
         publisherTags.add(new PublisherTag("type-metadata", typeAdapterData, "SYSTEM"));
      }

      return publisherTags;
   }

   public PublisherLibraryItems getItems(URI libraryId) {
      LibraryEntity libraryEntity = libraryValidator.checkLibraryExists(libraryId);
      libraryValidator.checkLibraryIsPublished(libraryEntity);

      // The library id is captured once, so each iteration starts again at page zero with a fresh
      // iterator and the same library. The existence and published checks are not repeated per
      // iteration.
      Iterable<PublisherLibraryItem> itemsIterable = new Iterable<PublisherLibraryItem>() {
         @Override
         public Iterator<PublisherLibraryItem> iterator() {
            return new PublishLibraryItemsIterator(libraryEntity.getId(), libraryItemRepo, taggingService);
         }
      };

      PublisherLibraryItems publisherLibraryItems = new PublisherLibraryItems(itemsIterable);
      return publisherLibraryItems;
   }
}
