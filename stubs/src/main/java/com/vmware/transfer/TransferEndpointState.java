// Stand-in for the absent com.vmware.transfer type TransferEndpointState: only the members this project calls.
package com.vmware.transfer;

import java.net.URI;

import com.vmware.vapi.bindings.Structure;

/**
 * Progress of a transfer item at one endpoint.
 */
public class TransferEndpointState implements Structure {
   private URI uri;
   private String name;
   private TransferStatus status;
   private TransferError error;
   private long bytesTransferred;
   private Long sizeInBytes;
   private Long storageUsed;
   private String checksumAlgorithm;
   private String checksum;
   private String content;

   public URI getUri() {
      return uri;
   }

   public void setUri(URI uri) {
      this.uri = uri;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public TransferStatus getStatus() {
      return status;
   }

   public void setStatus(TransferStatus status) {
      this.status = status;
   }

   public TransferError getError() {
      return error;
   }

   public void setError(TransferError error) {
      this.error = error;
   }

   public long getBytesTransferred() {
      return bytesTransferred;
   }

   public void setBytesTransferred(long bytesTransferred) {
      this.bytesTransferred = bytesTransferred;
   }

   public Long getSizeInBytes() {
      return sizeInBytes;
   }

   public void setSizeInBytes(Long sizeInBytes) {
      this.sizeInBytes = sizeInBytes;
   }

   public Long getStorageUsed() {
      return storageUsed;
   }

   public void setStorageUsed(Long storageUsed) {
      this.storageUsed = storageUsed;
   }

   public String getChecksumAlgorithm() {
      return checksumAlgorithm;
   }

   public void setChecksumAlgorithm(String checksumAlgorithm) {
      this.checksumAlgorithm = checksumAlgorithm;
   }

   public String getChecksum() {
      return checksum;
   }

   public void setChecksum(String checksum) {
      this.checksum = checksum;
   }

   public String getContent() {
      return content;
   }

   public void setContent(String content) {
      this.content = content;
   }
}
