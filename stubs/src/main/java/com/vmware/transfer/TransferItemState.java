// Stand-in for the absent com.vmware.transfer type TransferItemState: only the members this project calls.
package com.vmware.transfer;

import java.net.URI;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

/**
 * Progress of one item of a transfer session.
 */
public class TransferItemState implements Structure {
   private String name;
   private ItemType type;
   private TransferStatus status;
   private URI transferUri;
   private TransferEndpointState source;
   private List<TransferEndpointState> targets;
   private List<TransferEndpointState> targetEndpointStates;
   private String checksumAlgorithm;
   private String checksum;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public ItemType getType() {
      return type;
   }

   public void setType(ItemType type) {
      this.type = type;
   }

   public TransferStatus getStatus() {
      return status;
   }

   public void setStatus(TransferStatus status) {
      this.status = status;
   }

   public URI getTransferUri() {
      return transferUri;
   }

   public void setTransferUri(URI transferUri) {
      this.transferUri = transferUri;
   }

   public TransferEndpointState getSource() {
      return source;
   }

   public void setSource(TransferEndpointState source) {
      this.source = source;
   }

   public List<TransferEndpointState> getTargets() {
      return targets;
   }

   public void setTargets(List<TransferEndpointState> targets) {
      this.targets = targets;
   }

   public List<TransferEndpointState> getTargetEndpointStates() {
      return targetEndpointStates;
   }

   public void setTargetEndpointStates(List<TransferEndpointState> targetEndpointStates) {
      this.targetEndpointStates = targetEndpointStates;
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
}
