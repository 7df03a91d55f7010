package com.vmware.cl.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LibraryItemValidator {
   @Autowired
   private LibraryItemRepository libraryItemRepository;

   @Autowired
   private FileRepository fileRepository;

   @Autowired
   private LibraryItemRepositoryUtil libraryItemRepositoryUtil;

   @Autowired
   private GeneralValidator generalValidator;

   @Autowired
   private FeatureManager featureManager;


   /**
    * The string id goes through checkId first, so a malformed id is reported as
    * library_item_not_found, the same as a missing one.
    */
   public LibraryItemModel checkLibraryItemExists(final String libraryItemId) {
      URI libraryItemUri =
            generalValidator.checkId(libraryItemId, MessageKeys.library_item_not_found);
      return checkLibraryItemExists(libraryItemUri);
   }

   public LibraryItemModel checkLibraryItemExists(URI libraryItemId) {
      // A null result from the repository is the only not-found signal.
      LibraryItemModel libraryItemModel = (LibraryItemModel) libraryItemRepository.findOne(libraryItemId);
      if (libraryItemModel == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found,
               libraryItemId.toString());
      }
      return libraryItemModel;
   }

   /**
    * Checks whether all given file names exist in given {@link LibraryItemModel}
    *
    * @throws InvalidArgument
    *         if file not exists in given {@link LibraryItemModel}
    * @param libraryItemModel
    * @param fileNames
    */
   public void checkLibraryItemFilesExists(LibraryItemModel libraryItemModel, List<String> fileNames) {
      // Only files of the latest version count; a name present only in an older version is
      // reported missing.
      LibraryItemVersionModel libraryItemVersionModel =
            libraryItemRepositoryUtil.getLatestVersion(libraryItemModel.getId());

      List<FileModel> fileModels = fileRepository.findByLibraryItemVersionId(libraryItemVersionModel.getId());

      List<String> libraryItemFileNames = new ArrayList<>(fileModels.size());
      for (FileModel file : fileModels) {
         libraryItemFileNames.add(file.getName());
      }

      // Fails on the first missing name, and the error names the item, not the file. An empty name
      // list always passes.
      for (String fileName : fileNames) {
         if (!libraryItemFileNames.contains(fileName)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.file_not_found_in_library_item,
                  libraryItemModel.getId().toString());
         }
      }
   }

   /**
    * A non-empty spec version must equal the latest database version as a decimal string, e.g. "7"
    * matches 7 but "07" does not. A null or empty version skips the check.
    */
   public void checkLibraryItemDatabaseVersion(URI itemId, ItemModel itemSpec) {
      String itemVersion = itemSpec.getVersion();
      if (!StringUtils.isEmpty(itemVersion)) {
         LibraryItemVersionModel itemVersionModel =
               libraryItemRepositoryUtil.getLatestVersion(itemId);
         String latestItemVersion = Long.toString(itemVersionModel.getDatabaseVersion());
         if (!itemVersion.equals(latestItemVersion)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.invalid_item_version_mismatch, itemVersion, itemId.toString(),
                  latestItemVersion);
         }
      }
   }

   /**
    * Validates if exists an item with the same name in the specified library.
    * Validation will be executed only if custom feature VMTX_SYNC is enabled.
    * Enabling the feature will allow only one item with specified name in the library
    */
   public void checkDuplicateItemNameDuringCreate(LibraryEntity libraryEntity, String itemName) {
      // With VMTX_SYNC off, duplicate names are allowed and the repository is not queried.
      if (featureManager.isEnabled(Feature.VMTX_SYNC)) {
         List<URI> itemIds =
               libraryItemRepository.findAllIdsByLibraryIdAndItemName(libraryEntity.getId(), itemName);
         if (!itemIds.isEmpty()) {
            throw buildDuplicateItemNameUnsupportedError(libraryEntity, itemName);
         }
      }
   }

   /**
    * Validates if exists an item with the same name in the specified library. The valdation will be
    * executed only if custom feature VMTX_SYNC is enabled. Enabling the feature will allow only one
    * item with specified name in the library This method replaces the
    * {@link LibraryItemValidator#checkDuplicateItemNameDuringCreate(LibraryEntity, String)} for
    * updating item flow because the {@link LibraryItemModel} is present
    * in database while updating and hence should not be counted when doing duplicate validation
    */
   public void checkDuplicateItemNameDuringUpdate(URI libraryItemId, LibraryEntity libraryEntity,
         String itemName) {
      // The item being updated shares its own name, so a single match on its own id is not a
      // duplicate.
      if (featureManager.isEnabled(Feature.VMTX_SYNC)) {
         List<URI> itemIds =
               libraryItemRepository.findAllIdsByLibraryIdAndItemName(libraryEntity.getId(), itemName);
         if (!itemIds.isEmpty()) {
            // a duplicate exists unless the only item with this name is the one being updated
            if (!(itemIds.size() == 1 && itemIds.get(0).equals(libraryItemId))) {
               throw buildDuplicateItemNameUnsupportedError(libraryEntity, itemName);
            }
         }
      }
   }

   /**
    * Returns rather than throws, so callers write "throw" themselves.
    */
   private AlreadyExists buildDuplicateItemNameUnsupportedError(LibraryEntity libraryEntity,
         String itemName) {
      return VapiErrorBuilder.build(AlreadyExists.class,
            MessageKeys.duplicate_item_name_unsupported_in_library, itemName, libraryEntity.getName(),
            libraryEntity.getId());
   }
}
