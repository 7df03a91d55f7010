package com.vmware.cl.repositories;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.content.LibraryTypes;
import com.vmware.content.library.StorageBacking;

import java.net.URI;
import java.util.Collection;
import java.util.List;

public interface LibraryRepositoryUtil {

   /**
    * Returns all libraries associated both directly or indirectly with the storage.
    * @param storageId storage id to query libraries for.
    */
   List<LibraryEntity> findByStorageId(URI storageId);

   /**
    * getStorages for the library
    * @param libraryId
    * @return the all storages of the library
    */
   List<StorageModel> getStorages(URI libraryId);

   /**
    * Update the storages of the library
    * @param libraryId
    * @param storageBackings the updating storageBackings
    */
   void updateStorages(URI libraryId, Collection<StorageBacking> storageBackings);

   void deleteLibraryAndStorage(URI libId);

   List<URI> findBySpec(LibraryTypes.FindSpec spec);

   /**
    * Storage URI first, library ID second; both are URIs, so swapped arguments still compile.
    */
   StorageModel findStorageByStorageUriAndLibraryId(URI uri, URI libraryId);

   /**
    * Argument order is group, library, shared repository; all are URIs, so a swap still compiles.
    */
   void publishMasterLibraryAndUpdateGroupInfo(URI groupId, URI libraryId, URI sharedRepoId);

}
