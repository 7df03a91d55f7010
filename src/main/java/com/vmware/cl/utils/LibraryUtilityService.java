package com.vmware.cl.utils;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.storage.StorageService;
import com.vmware.content.library.StorageBacking;

import java.net.URI;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("libUtilityService")
public class LibraryUtilityService {

   private StorageService storageService;

   @Autowired
   public LibraryUtilityService(@Lazy StorageService storageService) {
      this.storageService = storageService;
   }

   /**
    * Returns true if and only if a subscribed library is zero-copy subscribed, i.e. its
    * subscription URI points into its single storage backing
    */
   public boolean isZeroCopySubscribed(LibraryEntity libraryModel) {
      // Only subscribed libraries can be zero-copy subscribed.
      if (!LibraryTypeEnum.SUBSCRIBED.equals(libraryModel.getType())) {
         return false;
      }

      URI subUri = libraryModel.getSubscriptionUrl();
      if (subUri == null) {
         // can't be zero-copy subscribed if we don't have a subscription uri
         return false;
      }
      Set<StorageModel> storages = libraryModel.getStorages();
      if (storages.size() != 1) {
         // only a library with exactly one storage can be zero-copy subscribed
         return false;
      }

      StorageModel storageModel = storages.iterator().next();
      // Compares against the external storage URI when one is available.
      URI storageUri = StorageUtil.getExternalStorageUriIfAvailable(storageModel);
      return isZeroCopySubscribed(subUri, storageUri);
   }

   /**
    * Overload for a raw backing. A null subscription URI gives false before the backing is
    * converted.
    */
   public boolean isZeroCopySubscribed(URI subUri, StorageBacking storageBacking) {
      if (subUri == null) {
         return false;
      }
      StorageModel storageModel = StorageUtil.toStorageModel(storageBacking);
      return isZeroCopySubscribed(subUri, storageModel.getStorageUri());
   }

   private boolean isZeroCopySubscribed(URI subUri, URI storageUri) {
      // For a datastore backing, the subscription must be a ds: URI whose path starts with the
      // datastore root path resolved by StorageService. Authority and query are not compared in
      // this branch.
      if ("Datastore".equalsIgnoreCase(storageUri.getScheme())) {
         if ("ds".equalsIgnoreCase(subUri.getScheme()) &&
               subUri.getPath().startsWith(storageService.getStorageRoot(storageUri).getPath())) {
            return true;
         }
         return false;
      }

      // scheme, authority and query must match and the path must lie below the storage path
      if (subUri.getScheme().equalsIgnoreCase(storageUri.getScheme()) &&
            Objects.equals(subUri.getAuthority(), storageUri.getAuthority()) &&
            subUri.getPath().startsWith(addTrailingSlash(storageUri.getPath())) &&
            Objects.equals(subUri.getRawQuery(), storageUri.getRawQuery())) {
         return true;
      }
      return false;
   }

   /**
    * Stops sibling directories matching by prefix. For example, storage path /a/lib becomes
    * /a/lib/, so /a/lib2/x no longer matches.
    */
   private static String addTrailingSlash(String directory) {
      return directory.endsWith("/") ? directory : directory + "/";
   }

}
