// Stand-in for the absent com.vmware.content.library.item type FileTypes: only the members this project calls.
package com.vmware.content.library.item;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** Types of the library item file service. */
public class FileTypes {
   /** Checksum algorithm. */
   public static final class ChecksumAlgorithm extends ApiEnumeration<ChecksumAlgorithm> {
      /**
       * Only two constants are defined here, so valueOf returns a fresh, non-constant instance for
       * "MD5" or "SHA512", which the vSphere Automation bindings also predefine.
       */
      public static final ChecksumAlgorithm SHA1 = new ChecksumAlgorithm("SHA1");
      public static final ChecksumAlgorithm SHA256 = new ChecksumAlgorithm("SHA256");

      private ChecksumAlgorithm(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static ChecksumAlgorithm valueOf(String name) {
         for (ChecksumAlgorithm known : new ChecksumAlgorithm[] {SHA1, SHA256}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new ChecksumAlgorithm(name);
      }
   }

   /** A checksum and its algorithm. */
   public static class ChecksumInfo implements Structure {
      private ChecksumAlgorithm algorithm;
      private String checksum;

      public ChecksumAlgorithm getAlgorithm() {
         return algorithm;
      }

      public void setAlgorithm(ChecksumAlgorithm algorithm) {
         this.algorithm = algorithm;
      }

      public String getChecksum() {
         return checksum;
      }

      public void setChecksum(String checksum) {
         this.checksum = checksum;
      }
   }

   /** A file of a library item. */
   public static class Info implements Structure {
      private String name;
      private long size;
      private ChecksumInfo checksumInfo;
      private Boolean cached;
      private String version;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public long getSize() {
         return size;
      }

      public void setSize(long size) {
         this.size = size;
      }

      public ChecksumInfo getChecksumInfo() {
         return checksumInfo;
      }

      public void setChecksumInfo(ChecksumInfo checksumInfo) {
         this.checksumInfo = checksumInfo;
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
   }
}
