// Stand-in for the absent com.vmware.content.type.ovf type Disk: only the members this project calls.
package com.vmware.content.type.ovf;

import com.vmware.content.type.ovf.policy.StoragePolicy;
import com.vmware.vapi.bindings.Structure;

/** Disk of a VM template. */
public class Disk implements Structure {
   private String name;
   private Long diskCapacity;
   private StoragePolicy storagePolicy;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Long getDiskCapacity() {
      return diskCapacity;
   }

   public void setDiskCapacity(Long diskCapacity) {
      this.diskCapacity = diskCapacity;
   }

   public StoragePolicy getStoragePolicy() {
      return storagePolicy;
   }

   public void setStoragePolicy(StoragePolicy storagePolicy) {
      this.storagePolicy = storagePolicy;
   }
}
