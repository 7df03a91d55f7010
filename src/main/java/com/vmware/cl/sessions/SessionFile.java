/*
 * Read-only view of one file in a session: its name and unique name, actual size, bytes received,
 * transfer status and error, and the checksum the service computed.
 */
package com.vmware.cl.sessions;

import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferStatus;

public interface SessionFile {
   public String getName();

   /**
    * Actual file size detected by the CLS.
    */
   public Long getActualSizeInBytes();

   /**
    * Unlike the boxed Long actual size, the byte count received is a primitive and cannot be null.
    */
   public long getBytesReceived();

   public TransferStatus getTransferStatus();

   public TransferError getTransferError();

   public String getUniqueName();

   public FileChecksum getActualFileChecksum();
}
