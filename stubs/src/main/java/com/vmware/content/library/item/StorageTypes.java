// Stand-in for the absent com.vmware.content.library.item type StorageTypes: only the members this project calls.
package com.vmware.content.library.item;

import java.net.URI;
import java.util.List;

import com.vmware.content.library.StorageBacking;
import com.vmware.vapi.bindings.Structure;

/** Types of the library item storage service. */
public class StorageTypes {
   /** Where a file of a library item is stored. */
   public static class Info implements Structure {
      /**
       * Unlike the SDK's generated structures, this stub defines no value-based equals, hashCode
       * or toString, so two Info objects holding the same fields are not equal here.
       */
      private String name;
      private StorageBacking storageBacking;
      private List<URI> storageUris;
      private FileTypes.ChecksumInfo checksumInfo;
      private Long size;
      private Boolean cached;
      private String version;
      private String storagePolicyId;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public StorageBacking getStorageBacking() {
         return storageBacking;
      }

      public void setStorageBacking(StorageBacking storageBacking) {
         this.storageBacking = storageBacking;
      }

      public List<URI> getStorageUris() {
         return storageUris;
      }

      public void setStorageUris(List<URI> storageUris) {
         this.storageUris = storageUris;
      }

      public FileTypes.ChecksumInfo getChecksumInfo() {
         return checksumInfo;
      }

      public void setChecksumInfo(FileTypes.ChecksumInfo checksumInfo) {
         this.checksumInfo = checksumInfo;
      }

      public Long getSize() {
         return size;
      }

      public void setSize(Long size) {
         this.size = size;
      }

      public Boolean getCached() {
         return cached;
      }

      public void setCached(Boolean cached) {
         this.cached = cached;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public String getStoragePolicyId() {
         return storagePolicyId;
      }

      public void setStoragePolicyId(String storagePolicyId) {
         this.storagePolicyId = storagePolicyId;
      }
   }
}
