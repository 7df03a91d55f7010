/*
 * Returns true for every chain and auth type, so an SSL context given this strategy accepts any
 * server certificate without consulting its trust store.
 */
package com.vmware.cl.vcsp.httpclient;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.http.conn.ssl.TrustStrategy;

/**
 * Trust strategy that accepts every certificate chain.
 */
public class TrustAllStrategy implements TrustStrategy {
   @Override
   public boolean isTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
      return true;
   }
}
