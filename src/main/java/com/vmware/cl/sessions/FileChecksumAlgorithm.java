/*
 * Lists the supported checksum algorithms, each carrying a name string, and maps such a name back
 * to its constant.
 */
package com.vmware.cl.sessions;

public enum FileChecksumAlgorithm {
   SHA512("SHA-512"),
   SHA256("SHA-256"),
   SHA1("SHA-1"),
   MD5("MD5");

   private final String algorithmName;

   private FileChecksumAlgorithm(String algorithmName) {
      this.algorithmName = algorithmName;
   }

   public String algorithmName() {
      return algorithmName;
   }

   /**
    * Does a linear, exact and case-sensitive match, so "SHA-256" gives SHA256 while "sha-256" or a
    * null argument returns null rather than throwing.
    */
   public static FileChecksumAlgorithm fromAlgorithmName(String algorithmName) {
      for (FileChecksumAlgorithm algorithm : values()) {
         if (algorithm.algorithmName().equals(algorithmName)) {
            return algorithm;
         }
      }
      return null;
   }
}
