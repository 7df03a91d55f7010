/*
 * Read-only view of one file in an update session: its upload, source and target endpoints, target
 * transfer status and errors, expected checksum and size, version and generation numbers, storage
 * placement, nested sub-files looked up by name, and whether it is optional or kept in storage.
 */
package com.vmware.cl.sessions.update;

import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.SessionFile;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferStatus;

import java.util.Set;

public interface UpdateSessionFile extends SessionFile {

   TransferEndpoint getUploadEndpoint();

   TransferEndpoint getSourceEndpoint();

   TransferEndpoint getTargetEndpoint();

   TransferStatus getTargetTransferStatus();

   TransferError getTargetTransferError();

   Set<TransferError> getAllTargetTransferErrors();

   FileChecksum getExpectedFileChecksum();

   Long getExpectedSize();

   Long getUsedSizeInBytes();

   Long getVersion();

   Long getGenerationNum();

   String getStoragePolicyId();

   String getDatastoreId();

   Set<String> getSubFileSet();

   UpdateSessionFile getSubFile(String filename);

   boolean isOptional();

   boolean keepInStorage();

}
