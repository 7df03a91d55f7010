package com.vmware.cl.storage;

/**
 * A new instance reports diskPreserved as false until setDiskPreserved(true) is called. Unlike the
 * spec classes, this class is not Serializable.
 */
public class StorageCapabilities {

   /**
    * Indicated if the storage allows preserving disk space
    * between operations. If it is true multiple operations can
    * update single disk then the disk will be periodically synchronized with storage.
    *
    */
   private boolean diskPreserved;

   /**
    * Checks if the storage allows preserving disk space between operations.
    * 
    * @return true if it is possible to preserve disk space between operations;
    *         otherwise false.
    */
   public boolean isDiskPreserved() {
      return diskPreserved;
   }

   /**
    * Sets the preserve disk option.
    * Indicates if the storage allows preserving disk space between operations.
    * If diskPreserved is true and then different operations can update single disk and the changes
    * will be synchronized with storage periodically.
    * 
    * @param diskPreserved true if it is possible to preserve disk space between operations;
    *                      otherwise false.
    */
   public void setDiskPreserved(boolean diskPreserved) {
      this.diskPreserved = diskPreserved;
   }
}
