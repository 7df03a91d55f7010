// Stand-in for the absent com.vmware.transfer type TransferItem: only the members this project calls.
package com.vmware.transfer;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/**
 * One item to transfer from a source to its targets.
 */
public class TransferItem implements Structure {
   private String name;
   private ItemType type;
   private TransferEndpoint source;
   private List<TransferEndpoint> targets;
   private Long sizeInBytes;
   private String checksumAlgorithm;
   private String expectedChecksum;
   private Boolean deleteSource;
   private DiskFormat sourceDiskFormat;
   private DiskFormat targetDiskFormat;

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

   public TransferEndpoint getSource() {
      return source;
   }

   public void setSource(TransferEndpoint source) {
      this.source = source;
   }

   public List<TransferEndpoint> getTargets() {
      return targets;
   }

   public void setTargets(List<TransferEndpoint> targets) {
      this.targets = targets;
   }

   public Long getSizeInBytes() {
      return sizeInBytes;
   }

   public void setSizeInBytes(Long sizeInBytes) {
      this.sizeInBytes = sizeInBytes;
   }

   public String getChecksumAlgorithm() {
      return checksumAlgorithm;
   }

   public void setChecksumAlgorithm(String checksumAlgorithm) {
      this.checksumAlgorithm = checksumAlgorithm;
   }

   public String getExpectedChecksum() {
      return expectedChecksum;
   }

   public void setExpectedChecksum(String expectedChecksum) {
      this.expectedChecksum = expectedChecksum;
   }

   public Boolean getDeleteSource() {
      return deleteSource;
   }

   public void setDeleteSource(Boolean deleteSource) {
      this.deleteSource = deleteSource;
   }

   public DiskFormat getSourceDiskFormat() {
      return sourceDiskFormat;
   }

   public void setSourceDiskFormat(DiskFormat sourceDiskFormat) {
      this.sourceDiskFormat = sourceDiskFormat;
   }

   public DiskFormat getTargetDiskFormat() {
      return targetDiskFormat;
   }

   public void setTargetDiskFormat(DiskFormat targetDiskFormat) {
      this.targetDiskFormat = targetDiskFormat;
   }

   /**
    * Format of a disk at the source or target.
    */
   public static final class DiskFormat extends ApiEnumeration<DiskFormat> {
      public static final DiskFormat THIN = new DiskFormat("THIN");
      public static final DiskFormat STREAM_OPTIMIZED = new DiskFormat("STREAM_OPTIMIZED");
      private static final DiskFormat[] CONSTANTS = { THIN, STREAM_OPTIMIZED };

      private DiskFormat(String name) {
         super(name);
      }

      /** The known constant of this name, else a new instance carrying the name. */
      @JsonCreator
      public static DiskFormat valueOf(String name) {
         for (DiskFormat c : CONSTANTS) {
            if (c.name().equals(name)) {
               return c;
            }
         }
         return new DiskFormat(name);
      }

      private Object readResolve() {
         return valueOf(name());
      }
   }
}
