package com.vmware.cl.metadata;

import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;

import java.net.URI;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Util methods used in item/version metadata handling.
 */
@Component
public final class ItemMetadataUtil {

   private static final Logger logger = LoggerFactory.getLogger(ItemMetadataUtil.class);

   private LibraryItemRepository itemRepo;

   private LibraryItemRepositoryUtil itemRepoUtil;

   private LibraryItemVersionRepository itemVersionRepo;

   /**
    * Construct a util object.
    *
    * @param itemRepo item repository
    * @param itemRepoUtil item repository util
    * @param itemVersionRepo item version repository
    */
   @Autowired
   public ItemMetadataUtil(LibraryItemRepository itemRepo,
         LibraryItemRepositoryUtil itemRepoUtil,
         LibraryItemVersionRepository itemVersionRepo) {
      this.itemRepo = itemRepo;
      this.itemRepoUtil = itemRepoUtil;
      this.itemVersionRepo = itemVersionRepo;
   }

   /**
    * Get the internal item metadata entity ID. That is essentially the ID of the latest item
    * version.
    *
    * @param libraryItemId public library item id
    * @return URI of latest version of the item
    */
   public URI getInternalMetadataEntityId(URI libraryItemId) {
      // A null ID throws NullPointerException before any repository access.
      Objects.requireNonNull(libraryItemId);

      // Both an unknown item and an item with no version end in IllegalArgumentException.
      if (itemRepo.exists(libraryItemId)) {
         // Only the latest version is used, so metadata stored on older versions is not reachable
         // through the item ID.
         LibraryItemVersionModel version = itemRepoUtil.getLatestVersion(libraryItemId);

         if (version == null) {
            throw new IllegalArgumentException("No item version can be found for item " + libraryItemId);
         }

         logger.debug("Use the latest item version {} for library item {} on metadata", version.getId(), libraryItemId);
         return version.getId();
      } else {
         throw new IllegalArgumentException(
               "The given library item ID is cannot be found.");
      }
   }

   /**
    * Get the public library entity ID. That is essentially the ID of the item which the given item
    * version belongs to.
    *
    * @param internalMetadataEntityId item version ID
    * @return URI of the item which the version belongs to
    */
   public URI getPublicMetadataEntityId(URI internalMetadataEntityId) {
      // This is the reverse of getInternalMetadataEntityId: it maps a version ID to the item that
      // owns it.
      Objects.requireNonNull(internalMetadataEntityId);

      // A missing version and a null result from findOne both end in IllegalArgumentException.
      if (itemVersionRepo.exists(internalMetadataEntityId)) {
         LibraryItemVersionModel version =  itemVersionRepo.findOne(internalMetadataEntityId);

         if (version == null) {
            throw new IllegalArgumentException("Cannot find item version " + internalMetadataEntityId);
         }

         logger.debug("The public entity for metadata entity {} is library item {}",
               internalMetadataEntityId, version.getLibraryItemId());
         return version.getLibraryItemId();
      } else {
         throw new IllegalArgumentException(
               "The given library item metadata internal entity ID cannot be found.");
      }
   }
}
