// Stand-in for the absent com.vmware.vcde.common.services.ssl type SSLUtils: only the members this project calls.
package com.vmware.vcde.common.services.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.ssl.SSLContexts;

/**
 * TLS context helpers.
 */
public final class SSLUtils {
   private SSLUtils() {
   }

   /**
    * A TLS context trusting what the strategy accepts, else what the trust store (the runtime
    * default when null) trusts.
    */
   public static SSLContext getSSLContextFromKeyStore(KeyStore trustStore, TrustStrategy trustStrategy) {
      try {
         return SSLContexts.custom().loadTrustMaterial(trustStore, trustStrategy).build();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot create SSL context", e);
      }
   }
}
