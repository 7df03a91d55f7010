package com.vmware.cl.storage;

import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.transfer.TransferEndpoint;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Storage operations for one backing type. StorageProvider maps each URI scheme to one
 * implementation. Most calls take the storage root explicitly.
 */
public interface StoragePlugin {
   // methods for transfers
   TransferEndpoint getUploadEndpoint(
         URI storageRoot, URI libraryUri, URI itemUri, String filename);

   TransferEndpoint getDownloadEndpoint(
         URI storageRoot, URI libraryUri, URI itemUri, String filename);

   // Create and delete complete structure for the library.
   Future<Void> delete(URI storageRoot, URI libraryUri);

   Future<Void> create(URI storageRoot, URI libraryUri);

   // Create and delete structure for item
   Future<Void> create(URI storageRoot, URI libraryUri, URI itemUri);

   Future<Void> delete(URI storageRoot, URI libraryUri, URI itemUri);

   /**
    * Returns one Future per String key instead of a single result, so individual deletions can
    * fail while others succeed.
    */
   Map<String, Future<?>> deleteFiles(URI storageRoot, URI libraryUri, URI itemUri,
         final List<String> filesToDelete);

   URI getLibraryFolderUri(URI storageRoot, URI libraryUri);

   URI getItemFolderUri(URI storageRoot, URI libraryUri, URI itemUri);

   /**
    * Unlike getItemFolderUri, the third argument here is named fileUri.
    */
   URI getFileUri(URI storageRoot, URI libraryUri, URI fileUri, String filename);

   Map<String, Future<?>> copyLibraryItemFiles(URI storageRoot,
                                               URI checkpointRoot,
                                               Map<String, URI> fileSourceMap,
                                               URI sourceLibraryUri,
                                               URI sourceItemUri,
                                               URI itemUri);

   /**
    * Reports whether this plugin can copy directly between the two URIs.
    */
   boolean canCopy(URI sourceUri, URI targetUri);

   Future<Void> write(URI storageRoot, URI libraryUri, URI itemUri, byte[] content, String filename);

   Future<byte[]> read(URI fileUri, String filename);

   Future<Void> move(URI sourceUri, URI targetUri, String sourceName, String targetName);

   /**
    * This delete overload targets a single file or folder under itemUri. isFolder selects which
    * kind is removed.
    */
   Future<Void> delete(URI storageRoot, URI itemUri, String filename, boolean isFolder);

   /**
    * Reports whether this backing can store JSON files.
    */
   boolean jsonPersistenceSupported();

   /**
    * Returns the Capabilities info for a given storage provider.
    *
    * @return
    *    StorageCapabilities
    */
   StorageCapabilities getStorageCapabilities();

   /**
    * Return the backing root uri for a library.
    *
    * @param libraryUri - cls library uri
    * @return - storage uri
    */
   URI getStorageRoot(URI libraryUri);

   /**
    * Lists the all the files and folders under the specified library path.
    * @param storageRoot
    *    storageRoot Uri.
    * @param libUri
    *    library Uri.
    * @return
    *    The future that contains the list of all files and folders.
    * @throws LibraryBackingNotFoundException
    */
   Future<List<String>> listLibraryContent(URI storageRoot, URI libUri)
         throws LibraryBackingNotFoundException;

   /**
    * Lists the all the files and folders under the specified item path.
    * @param storageRoot
    *    storage Root uri.
    * @param libUri
    *    library uri.
    * @param itemUri
    *    item uri.
    * @return
    *    The future that contains the list of all files and folders.
    * @throws ItemBackingNotFoundException
    */
   Future<List<String>> listItemContent(URI storageRoot, URI libUri,
         URI itemUri) throws ItemBackingNotFoundException;

}
