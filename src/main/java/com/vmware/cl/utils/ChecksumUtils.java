package com.vmware.cl.utils;

import com.vmware.cl.sessions.FileChecksumAlgorithm;
import com.vmware.content.library.item.FileTypes;

import java.security.NoSuchAlgorithmException;

public class ChecksumUtils {

   public static final String DEFAULT_OVA_CHECKSUM_ALGORITHM =
         FileTypes.ChecksumAlgorithm.SHA256.name();

   /**
    * Return checksum info for checksum
    *
    * @param checksum
    * @return checksumInfo object
    */
   public static FileTypes.ChecksumInfo getChecksumInfo(String checksum) {
      // The single-argument form always tags the checksum as SHA1, while the OVA default constant
      // above names SHA256.
      return getChecksumInfo(checksum, FileTypes.ChecksumAlgorithm.SHA1);
   }

   /**
    * Return checksumInfo object for checksum and algorithm
    *
    * @param checksum
    * @param algorithm
    * @return checksumInfo object
    */
   public static FileTypes.ChecksumInfo getChecksumInfo(String checksum, FileTypes.ChecksumAlgorithm algorithm) {
      FileTypes.ChecksumInfo checksumInfo = new FileTypes.ChecksumInfo();
      checksumInfo.setChecksum(checksum);
      checksumInfo.setAlgorithm(algorithm);

      return checksumInfo;
   }

   /**
    * Calculates the checksum for the given content bytes.
    *
    * @param contentBytes
    * @param checksumAlgorithm
    *
    * @return The checksum
    * @throws NoSuchAlgorithmException
    */
   public static String calculateChecksum(byte[] contentBytes,
         FileTypes.ChecksumAlgorithm checksumAlgorithm) throws NoSuchAlgorithmException {

      // Callers get an empty string, not null, when no algorithm is given.
      String checksum = "";

      if (checksumAlgorithm == null) {
         // Checksum is optional unless passed in
         return checksum;
      }

      // Mapped by constant name, so every algorithm passed in needs a FileChecksumAlgorithm
      // constant with the same name.
      FileChecksumAlgorithm fileChecksumAlgorithm =
            FileChecksumAlgorithm.valueOf(checksumAlgorithm.name());

      checksum = com.vmware.vcde.util.ChecksumUtils.calculateChecksum(contentBytes,
            fileChecksumAlgorithm.algorithmName());

      return checksum;
   }
}
