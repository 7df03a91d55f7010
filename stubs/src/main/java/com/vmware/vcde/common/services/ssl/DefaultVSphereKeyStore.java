// Stand-in for the absent com.vmware.vcde.common.services.ssl type DefaultVSphereKeyStore: only the members this project calls.
package com.vmware.vcde.common.services.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * A VSphereKeyStore holding the trust anchors of the Java runtime (its cacerts file).
 */
public class DefaultVSphereKeyStore implements VSphereKeyStore {
   private final KeyStore trustStore;

   public DefaultVSphereKeyStore() {
      File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
      try (InputStream in = new FileInputStream(cacerts)) {
         trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
         trustStore.load(in, null);
      } catch (IOException | GeneralSecurityException e) {
         throw new IllegalStateException("Cannot load trust store " + cacerts, e);
      }
   }

   @Override
   public KeyStore getTrustStore() {
      return trustStore;
   }
}
