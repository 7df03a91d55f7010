/*
 * Picks the MountService bean that handles a storage location, keyed by URI scheme. Lookups by
 * storage URI and by library id both end in the scheme lookup. The library-id path first fetches
 * the library's storages from the repository helper, and continues only when the first storage is
 * backed by a remote file system.
 */
package com.vmware.cl.mount.impl;

import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.mount.MountService;
import com.vmware.cl.repositories.LibraryRepositoryUtil;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MountServiceFactory {
   
   @Autowired
   @Qualifier("nfsMountService")
   MountService nfsMountService;
   
   @Autowired
   @Qualifier("winMountService")
   MountService winMountService;
      
   @Autowired
   LibraryRepositoryUtil libraryRepositoryUtil;
   
   public static final String NFS_URI_SCHEME = "nfs";
   public static final String FILE_URI_SCHEME ="file";
   public static final String SMB_URI_SCHEME = "smb";
   
   /**
    * Matching ignores case, so "NFS" and "nfs" both reach the NFS service. The file and smb
    * schemes share the Windows-qualified service. A null or unknown scheme returns null, which
    * callers must handle.
    */
   public MountService getMountServiceByUriScheme(String uriScheme) {

      // NFS
      if (NFS_URI_SCHEME.equalsIgnoreCase(uriScheme)) {
         return nfsMountService;
      }
      
      // Local FILE
      if (FILE_URI_SCHEME.equalsIgnoreCase(uriScheme)) {
         return winMountService;
      }

      // SMB
      if (SMB_URI_SCHEME.equalsIgnoreCase(uriScheme)) {
         return winMountService;
      }

      return null;
   }
   
   public MountService getMountServiceByStorageUri(URI uri) {
      return getMountServiceByUriScheme(uri.getScheme());

   }
      
   /**
    * Only the first storage is examined. An empty list or a non-remote backing returns null.
    */
   public MountService getMountServiceByLibraryId(URI libId) {

      List<StorageModel> localStorages = libraryRepositoryUtil.getStorages(libId);
      if (localStorages.size() != 0) {
         StorageModel localStorage = localStorages.get(0);

         if (StorageUtil.isRemoteFileSystemBacking(localStorage)) {
            return getMountServiceByStorageUri(StorageUtil.getRemoteFileSystemUri(localStorage));
         }
      }

      return null;

   }

}
