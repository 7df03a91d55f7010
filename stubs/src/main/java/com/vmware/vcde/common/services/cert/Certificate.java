// Stand-in for the absent com.vmware.vcde.common.services.cert type Certificate: only the members this project calls.
package com.vmware.vcde.common.services.cert;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;

/**
 * An X.509 certificate as shown to users; toString gives its PEM form.
 */
public class Certificate {
   private final X509Certificate x509;

   public Certificate(X509Certificate x509) {
      this.x509 = x509;
   }

   public String getSubject() {
      return x509.getSubjectX500Principal().getName();
   }

   public String getIssuer() {
      return x509.getIssuerX500Principal().getName();
   }

   /** Issued by itself and signed with its own key. */
   public boolean isSelfSigned() {
      if (!x509.getSubjectX500Principal().equals(x509.getIssuerX500Principal())) {
         return false;
      }
      try {
         x509.verify(x509.getPublicKey());
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   @Override
   public String toString() {
      try {
         return "-----BEGIN CERTIFICATE-----\n"
               + new Base64(64, "\n".getBytes()).encodeToString(x509.getEncoded())
               + "-----END CERTIFICATE-----\n";
      } catch (CertificateEncodingException e) {
         return x509.toString();
      }
   }
}
