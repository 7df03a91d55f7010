/*
 * A base that concrete session files extend to get storage and accessors for the SessionFile
 * properties. Setters replace values and never merge them, so whoever drives a transfer writes the
 * status, the error and the received count as the transfer moves on. Readers get whatever was last
 * written, with no lock held around the group of fields.
 */
package com.vmware.cl.sessions;

import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferStatus;

/**
 * Mutable holder for the properties every session file shares. The transfer status, error and
 * byte count are volatile, so writes from the transfer pollers are seen by readers on other
 * threads without locking.
 */
public abstract class AbstractSessionFile implements SessionFile {
   private String name;
   private String uniqueName;
   /**
    * Boxed, so null can stand for a size that is not yet known, as distinct from zero bytes.
    */
   private Long actualSizeInBytes;
   /**
    * Being volatile, this long is also read and written as a whole (a plain long need not be), so
    * a reader never sees half of one write.
    */
   private volatile long bytesReceived;
   private volatile TransferStatus transferStatus;
   private volatile TransferError transferError;
   /**
    * Not volatile, unlike the transfer fields above, so a reader on another thread sees it only
    * through some other synchronization.
    */
   private FileChecksum actualFileChecksum;

   @Override
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Override
   public String getUniqueName() {
      return uniqueName;
   }

   public void setUniqueName(String uniqueName) {
      this.uniqueName = uniqueName;
   }

   @Override
   public Long getActualSizeInBytes() {
      return actualSizeInBytes;
   }

   public void setActualSizeInBytes(Long actualSizeInBytes) {
      this.actualSizeInBytes = actualSizeInBytes;
   }

   @Override
   public long getBytesReceived() {
      return bytesReceived;
   }

   /**
    * This replaces the count and does not add to it, so a caller tracking progress passes the
    * running total.
    */
   public void setBytesReceived(long bytesReceived) {
      this.bytesReceived = bytesReceived;
   }

   @Override
   public TransferStatus getTransferStatus() {
      return transferStatus;
   }

   public void setTransferStatus(TransferStatus transferStatus) {
      this.transferStatus = transferStatus;
   }

   @Override
   public TransferError getTransferError() {
      return transferError;
   }

   public void setTransferError(TransferError transferError) {
      this.transferError = transferError;
   }

   @Override
   public FileChecksum getActualFileChecksum() {
      return actualFileChecksum;
   }

   public void setActualFileChecksum(FileChecksum actualFileChecksum) {
      this.actualFileChecksum = actualFileChecksum;
   }
}
