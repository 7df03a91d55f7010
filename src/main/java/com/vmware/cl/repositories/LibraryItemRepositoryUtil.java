package com.vmware.cl.repositories;

import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.FileVersionModel;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.model.MetadataModel;
import com.vmware.cl.model.TypeAdapterModel;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.ItemTypes;

import java.net.URI;
import java.util.List;

public interface LibraryItemRepositoryUtil {
   /**
    * Save a new version of a library item.
    *
    * @param libraryItemId library item id.
    * @param libraryItem library item spec.
    * @param versionId version id.
    * @param cachedSizeInBytes
    * @param sizeInBytes
    */
   LibraryItemVersionModel saveItemVersion(URI libraryItemId, ItemModel libraryItem, URI versionId, Long cachedSizeInBytes, Long sizeInBytes,
      Long itemFileLimit, URI storageId);

   /**
    * Overload that takes ready-built models: the version, its files, the new and the previous
    * file-version links, type adapters and metadata are handed over together.
    */
   LibraryItemVersionModel saveItemVersion(LibraryItemVersionModel libraryItemVersion, List<FileModel> itemFiles, List<FileVersionModel> fileVersions,
                                           List<FileVersionModel> oldFileVersions, List<TypeAdapterModel> typeAdapters, List<MetadataModel> clItemMetadataModels);

   LibraryItemVersionModel getLatestVersion(URI libraryItemId);

   List<FileModel> getLatestFiles(URI libraryItemId);

   /**
    *
    * @param libraryItemId library item uri to update.
    * @param name new name for the item, or null if no update.
    * @param libraryItem new library item spec, or null if no update.
    * @param sizeInBytes
    * @param cachedSizeInBytes
    */
   void update(URI libraryItemId, String name, ItemModel libraryItem,
         Long sizeInBytes, Long cachedSizeInBytes);

   /**
    * Two overloads: one starts from an item ID, the other from already loaded LibraryItemData.
    */
   ItemModel toLibraryItem(URI itemUri);

   ItemModel toLibraryItem(LibraryItemData data);

   void updateVersion(URI libraryItemUri, List<FileModel> files);

   boolean isItemCachedForVersion(URI versionId);

   /**
    * The version ID, not the item ID, selects the data here; getLatestData below takes the item ID
    * instead.
    */
   LibraryItemData getDataByVersionId(URI versionId);

   LibraryItemData getDataByVersionId(URI versionId, boolean fetchFiles);

   LibraryItemData getLatestData(URI libraryItemId);

   LibraryItemData getLatestData(URI libraryItemId, boolean fetchFiles);

   Long getLibraryItemSize(URI libraryItemId);

   List<URI> findBySpec(ItemTypes.FindSpec spec);

   void resetItemOnDiskAndSize(URI libraryItemId, List<FileModel> files);

   /**
    * Delete all files of the library item.
    *
    * @param libraryItemId library item id.
    */
   void deleteItemFiles(URI libraryItemId);
}
