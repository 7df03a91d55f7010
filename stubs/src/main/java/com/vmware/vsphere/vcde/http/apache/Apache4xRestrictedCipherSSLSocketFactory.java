// Stand-in for the absent com.vmware.vsphere.vcde.http.apache type Apache4xRestrictedCipherSSLSocketFactory: only the members this project calls.
package com.vmware.vsphere.vcde.http.apache;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * TLS socket factory for Apache HttpClient 4 connections; uses the protocols and cipher suites
 * the given context enables by default.
 */
@SuppressWarnings("deprecation")
public class Apache4xRestrictedCipherSSLSocketFactory extends SSLSocketFactory {
   public Apache4xRestrictedCipherSSLSocketFactory(SSLContext sslContext,
         X509HostnameVerifier hostnameVerifier) {
      super(sslContext, hostnameVerifier);
   }
}
