// Stand-in for the absent com.vmware.vcde.common.services.manifest type ManifestCertServiceImpl: only the members this project calls.
package com.vmware.vcde.common.services.manifest;

import com.vmware.vcde.common.services.cert.CertValidateResult;
import com.vmware.vcde.common.services.cert.Certificate;
import com.vmware.vcde.common.services.cert.CertificateMessageKeys;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.codec.binary.Hex;

/**
 * Checks the signature certificate of an OVF package: the certificate file holds
 * {@code ALGORITHM(manifest)= hex signature} and the PEM certificate chain. A bad signature is
 * fatal; expiry, future validity, self-signing and lack of trust are reported as findings.
 */
public class ManifestCertServiceImpl {
   private static final Pattern SIGNATURE = Pattern.compile("(?m)^\\s*(\\w+)\\((.*)\\)\\s*=\\s*([0-9a-fA-F]+)\\s*$");

   public CertValidateResult<Certificate> validateCertificate(String manifestName, byte[] manifest,
         String certName, byte[] cert) {
      String text = new String(cert, StandardCharsets.UTF_8);
      Matcher m = SIGNATURE.matcher(text);
      int pem = text.indexOf("-----BEGIN CERTIFICATE-----");
      if (!m.find() || pem < 0) {
         return fatal(null);
      }
      List<X509Certificate> chain = new ArrayList<>();
      X509Certificate leaf;
      try {
         for (java.security.cert.Certificate c : CertificateFactory.getInstance("X.509")
               .generateCertificates(new ByteArrayInputStream(text.substring(pem).getBytes(StandardCharsets.US_ASCII)))) {
            chain.add((X509Certificate) c);
         }
         leaf = chain.get(0);
         String keyAlgorithm = leaf.getPublicKey().getAlgorithm();
         Signature signature = Signature.getInstance(m.group(1).toUpperCase() + "with"
               + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm));
         signature.initVerify(leaf.getPublicKey());
         signature.update(manifest);
         if (!signature.verify(Hex.decodeHex(m.group(3).toCharArray()))) {
            return fatal(new Certificate(leaf));
         }
      } catch (Exception e) {
         return fatal(chain.isEmpty() ? null : new Certificate(chain.get(0)));
      }
      Certificate certificate = new Certificate(leaf);
      List<CertificateMessageKeys> errors = new ArrayList<>();
      try {
         leaf.checkValidity();
      } catch (CertificateExpiredException e) {
         errors.add(CertificateMessageKeys.CERTIFICATE_EXPIRED);
      } catch (CertificateNotYetValidException e) {
         errors.add(CertificateMessageKeys.CERTIFICATE_FUTURE);
      }
      if (certificate.isSelfSigned()) {
         errors.add(CertificateMessageKeys.CERTIFICATE_SELF_SIGNED);
      } else if (!isTrusted(chain)) {
         errors.add(CertificateMessageKeys.CERTIFICATE_UNTRUSTED);
      }
      return new CertValidateResult<>(certificate, errors, false);
   }

   private static CertValidateResult<Certificate> fatal(Certificate certificate) {
      return new CertValidateResult<>(certificate,
            Collections.singletonList(CertificateMessageKeys.CERTIFICATE_INVALID), true);
   }

   /** Whether the chain leads to a trust anchor of the Java runtime. */
   private static boolean isTrusted(List<X509Certificate> chain) {
      try {
         TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         tmf.init((KeyStore) null);
         Set<TrustAnchor> anchors = new HashSet<>();
         for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
               for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
                  anchors.add(new TrustAnchor(ca, null));
               }
            }
         }
         PKIXParameters params = new PKIXParameters(anchors);
         params.setRevocationEnabled(false);
         CertPathValidator.getInstance("PKIX").validate(
               CertificateFactory.getInstance("X.509").generateCertPath(chain), params);
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
