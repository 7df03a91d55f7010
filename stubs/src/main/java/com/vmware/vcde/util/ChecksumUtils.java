// Stand-in for the absent com.vmware.vcde.util type ChecksumUtils: only the members this project calls.
package com.vmware.vcde.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Checksum helpers.
 */
public final class ChecksumUtils {
   private ChecksumUtils() {
   }

   /** Lower-case hex digest of the bytes with the named MessageDigest algorithm. */
   public static String calculateChecksum(byte[] content, String algorithmName)
         throws NoSuchAlgorithmException {
      return Hex.encodeHexString(MessageDigest.getInstance(algorithmName).digest(content));
   }
}
