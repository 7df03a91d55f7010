/*
 * Reports where a library item's files are stored, either for one file by name or for every file
 * of the item's latest data. Both methods load that data through LibraryItemRepositoryUtil,
 * resolve the owning library, convert each FileModel with the converter, and fill in a missing
 * storage backing from the library's storage. Results are set directly on the AsyncContext, and no
 * activity is run. A missing item, or in get an unknown file name, yields NotFound.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vapi.converters.FileModelToStorageTypesInfoConverter;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.item.StorageProvider;
import com.vmware.content.library.item.StorageTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API provider for managing storage of library items.
 */
@Service("storageApiEndpoint")
public class StorageImpl implements StorageProvider {

   @Autowired
   private FileModelToStorageTypesInfoConverter fileModelToStorageTypesInfoConverter;

   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;
   @Autowired
   private LibraryValidator libraryValidator;
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Override
   public void get(String libraryItemId, String fileName, AsyncContext<List<StorageTypes.Info>> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      primitiveTypeValidator.validateRequired(fileName, "fileName");
      primitiveTypeValidator.validate(fileName);
      // The latest data of the item is loaded; null here is treated as a missing item and becomes
      // NotFound.
      LibraryItemData data = itemRepoUtil.getLatestData(URI.create(libraryItemId), true);
      // load the StorageBacking of the LibraryEntity
      if (data == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found, libraryItemId);
      }
      // The item data names its library, which supplies the fallback backing; the assertion below
      // only runs when the JVM has assertions enabled.
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(data.getItemModel().getLibraryId());
      // currently a library can only have one storage location
      assert libraryModel.getStorages().size() == 1;

      StorageTypes.Info targetFile = null;
      // Matching uses String.equals, so it is case-sensitive and stops at the first file with that
      // name; if two files are both named a.ovf, only the first is returned.
      for (FileModel file : data.getFileModels()) {
         if (file.getName().equals(fileName)) {
            targetFile = fileModelToStorageTypesInfoConverter.convert(file);
            // inherit the storage backing of the library if the fileModel doesn't define its own
            // storage backing
            if (targetFile.getStorageBacking() == null) {
               // Example: for an item where a.ovf has no backing and b.vmdk has its own, asking
               // for a.ovf returns the library's first storage converted to a backing, while
               // b.vmdk would keep its own.
               targetFile.setStorageBacking(StorageUtil.toStorageBacking(
                       (StorageModel) libraryModel.getStorages().iterator().next()));
            }
            break;
         }
      }
      if (targetFile == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.file_not_found_in_library_item, fileName);
      }
      // Even a single match is returned as an immutable one-element list, because the API result
      // type is a list.
      asyncContext.setResult(Collections.singletonList(targetFile));
   }

   @Override
   public void list(String libraryItemId, AsyncContext<List<StorageTypes.Info>> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      LibraryItemData data = itemRepoUtil.getLatestData(URI.create(libraryItemId), true);
      // load the StorageBacking of the LibraryEntity
      if (data == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found, libraryItemId);
      }
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(data.getItemModel().getLibraryId());
      // currently a library can only have one storage location
      assert libraryModel.getStorages().size() == 1;

      // Presized to the file count; one Info is produced per file in file order, so an item with
      // no files gives an empty list.
      List<StorageTypes.Info> storageInfos = new ArrayList<>(data.getFileModels().size());
      // The library backing is computed once, before the loop, even when the item has no files,
      // and the same instance is set on every Info that lacks its own.
      StorageBacking libraryStorageBacking = StorageUtil
                                                        .toStorageBacking((StorageModel) libraryModel.getStorages().iterator().next());
      for (FileModel file : data.getFileModels()) {
         StorageTypes.Info info = fileModelToStorageTypesInfoConverter.convert(file);
         // inherit the storage backing of the library if the fileModel doesn't define its own
         // storage backing
         if (info.getStorageBacking() == null) {
            info.setStorageBacking(libraryStorageBacking);
         }
         storageInfos.add(info);
      }
      asyncContext.setResult(storageInfos);
   }
}
