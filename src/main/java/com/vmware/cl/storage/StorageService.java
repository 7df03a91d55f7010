package com.vmware.cl.storage;

import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.transfer.TransferEndpoint;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Works from CLS library and item URIs, whereas StoragePlugin takes the storage root explicitly.
 */
public interface StorageService {
   Future<Void> createLibraryContent(URI libraryUri);

   /**
    * Declares StorageBackingNotFoundException for a library whose backing cannot be resolved.
    */
   Future<Void> deleteLibraryContent(URI libraryUri) throws StorageBackingNotFoundException;

   Future<Void> createLibraryItemContent(URI libraryUri, URI libraryItemUri);

   Future<Void> deleteLibraryItemContent(URI libraryUri, URI libraryItemUri) throws
         StorageBackingNotFoundException;

   /**
    * Same as the two-argument overload, but also takes the list of backing files to delete.
    */
   Future<Void> deleteLibraryItemContent(URI libraryUri, URI libraryItemUri, List<String>
         filesToDeleteFromBacking) throws StorageBackingNotFoundException;

   /**
    * Returns nothing, so callers cannot observe when or whether these deletions complete.
    */
   void scheduleFileDeletions(URI libraryUri, URI libraryItemUri, List<String>
         filesToDeleteFromBacking);

   /**
    * Returns a list because a library may map to more than one storage URI. The single-URI variant
    * below is deprecated in its favour.
    */
   List<URI> getLibraryStorageUris(URI libraryUri);

   /**
    * Returns a list of storage URIs for one named file of an item.
    */
   List<URI> getLibraryItemFileStorageUris(URI libraryUri, URI libraryItemUri, String
         fileName);

   /**
    * Return the backing root uri for a library.
    *
    * @param uri - cls library uri
    * @return - storage uri
    * @deprecated - prefer getLibraryStorageUris(uri)
    */
   @Deprecated
   URI getLibraryStorageUri(URI uri);

   TransferEndpoint getDownloadEndpoint(URI libraryUri, URI libraryItemUri, String
         fileName) throws StorageBackingNotFoundException;

   TransferEndpoint getUploadEndpoint(URI libraryUri, URI libraryItemUri, String fileName)
         throws StorageBackingNotFoundException;

   /**
    * Returns Future<?> rather than Future<Void>, so callers should only wait on it or check it for
    * failure.
    */
   Future<?> copyLibraryItemFiles(URI storageUri, URI checkpointUri, URI
         srcLibraryFileUri, URI srcCheckpointFileUri);

   /**
    * Writes bytes to fileName under the given storage and file URIs and completes asynchronously.
    */
   Future<Void> writeFile(URI storageUri, URI libraryFileUri, byte[] content, String
         fileName);

   /**
    * Works on JSON files only and completes through the returned Future.
    */
   Future<Void> deleteLibraryJsonFiles(URI libraryUri);

   /**
    * The file bytes are available only through the returned Future.
    */
   Future<byte[]> readFile(URI storageUri, URI libraryFileUri, String fileName);

   /**
    * Checks if JSON persistence is supported for the specified storage.
    *
    * @param storageUri
    *       Storage URI
    * @return true if JSON persistence is supported
    */
   boolean jsonPersistenceSupported(URI storageUri);

   /**
    * Gets the storage capabilities for the backing for the given URI.  
    *
    * @return
    *       StorageCapabilities
    */
   StorageCapabilities getStorageCapabilities(URI storageUri);

   /**
    * Returns the storage root for the given URI.
    * 
    * @param uri
    *       Current library or item storage URI
    * @return StorageUri for the CLS object
    */
   URI getStorageRoot(URI uri);

   /**
    * Returns the library folder for the given library URI.
    * 
    * @param libraryUri
    *       Library URI
    * @return Library folder URI
    */
   URI getLibraryFolderUri(URI libraryUri); 

   /**
    * Returns the item folder for the given item URI.
    * 
    * @param libraryUri
    *       Library URI
    * @param itemUri
    *       Item URI
    * @return Item folder URI
    */   
   URI getItemFolderUri(URI libraryUri, URI itemUri); 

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
