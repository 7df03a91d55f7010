/*
 * Acts as both TrustStrategy and hostname verifier. isTrusted records the server chain and accepts
 * it when the chain's computed thumbprint equals the expected one, ignoring case. verify then
 * skips hostname checks for that accepted chain. A false result from isTrusted leaves the decision
 * to the SSL context's trust store. verify reads the flag that isTrusted sets, so the two must run
 * in that order for the same handshake.
 */
package com.vmware.cl.vcsp.httpclient;

import com.vmware.vcde.http.HttpUtils;
import com.vmware.vcde.http.Thumbprint;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.TrustStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trust strategy and hostname verifier that accepts a server whose certificate chain matches the provided SSL
 * thumbprint; otherwise the regular hostname verification applies.
 */
public class ThumbprintTrustStrategy extends AbstractVerifier implements TrustStrategy {
   private static final Logger logger = LoggerFactory.getLogger(ThumbprintTrustStrategy.class);

   /**
    * Reset on every isTrusted call; it becomes true only after a thumbprint match.
    */
   private boolean thumbprintAccepted = false;
   private X509Certificate[] serverChain;
   private String sslThumbprint;

   public ThumbprintTrustStrategy(String sslThumbprint) {
      this.sslThumbprint = sslThumbprint;
   }

   public X509Certificate[] getServerChain() {
      return serverChain;
   }

   public String getServerThumbprint() {
      // Computed from the chain last passed to isTrusted; before any handshake that chain is null.
      return Thumbprint.calculate(serverChain);
   }

   @Override
   public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      serverChain = chain;
      thumbprintAccepted = false;
      if (sslThumbprint != null) {
         final String actualThumbprint = getServerThumbprint();
         if (sslThumbprint.equalsIgnoreCase(actualThumbprint)) {
            thumbprintAccepted = true;
            return true;
         } else {
            logger.error("SSL thumbprint mismatch: Received {}, expected {}",
               actualThumbprint, sslThumbprint);
         }
      }
      return false;
   }

   @Override
   public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
      if (!thumbprintAccepted) {
         // Falls back to the standard CN and subject-alt checks; the false argument selects
         // non-strict wildcard matching across subdomains.
         this.verify(HttpUtils.adjustIpv6Hostname(host), cns, subjectAlts, false);
      }
   }
}
