// Stand-in for the absent com.vmware.ovf.hardware.model type Disk: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** A virtual disk (ResourceType 17): capacity in bytes and its storage group, if any. */
public class Disk {
   private final String elementName;
   private final long capacity;
   private final String storageGroupName;

   public Disk(String elementName, long capacity, String storageGroupName) {
      this.elementName = elementName;
      this.capacity = capacity;
      this.storageGroupName = storageGroupName;
   }

   public String getElementName() {
      return elementName;
   }

   public long getCapacity() {
      return capacity;
   }

   public String getStorageGroupName() {
      return storageGroupName;
   }
}
