/*
 * Pairs a checksum string with the algorithm that produced it, the type returned by
 * SessionFile.getActualFileChecksum. Both fields are null until set, and the setters do no checks.
 */
package com.vmware.cl.sessions;

public class FileChecksum {
   private String checksum;

   private FileChecksumAlgorithm checksumAlgorithm;

   public String getChecksum() {
      return checksum;
   }

   public void setChecksum(String checksum) {
      this.checksum = checksum;
   }

   public FileChecksumAlgorithm getChecksumAlgorithm() {
      return checksumAlgorithm;
   }

   public void setChecksumAlgorithm(FileChecksumAlgorithm checksumAlgorithm) {
      this.checksumAlgorithm = checksumAlgorithm;
   }
}
