// Stand-in for the absent com.vmware.vcde.http type Thumbprint: only the members this project calls.
package com.vmware.vcde.http;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * SSL certificate thumbprints.
 */
public final class Thumbprint {
   private Thumbprint() {
   }

   /**
    * The SHA-1 thumbprint of the leaf certificate as upper-case hex pairs joined by colons, or
    * null for an empty chain.
    */
   public static String calculate(X509Certificate[] chain) {
      if (chain == null || chain.length == 0) {
         return null;
      }
      try {
         String hex = Hex.encodeHexString(DigestUtils.sha1(chain[0].getEncoded()))
               .toUpperCase(Locale.ROOT);
         return hex.replaceAll("(..)(?!$)", "$1:");
      } catch (CertificateEncodingException e) {
         throw new IllegalArgumentException("Cannot encode certificate", e);
      }
   }
}
