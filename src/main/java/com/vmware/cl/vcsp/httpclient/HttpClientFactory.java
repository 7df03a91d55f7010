/*
 * Builds Apache HttpClient 4.x clients. The two-argument getHttpClient sets the socket and connect
 * timeouts, routes through the JVM default ProxySelector and adds the default retry handler. The
 * four-argument form builds on that and registers an https scheme on port 443. Its SSL context
 * uses the vSphere trust store plus the given TrustStrategy, together with the given hostname
 * verifier. getHttpClientWithClsDefaults reads both timeouts from configuration.
 */
package com.vmware.cl.vcsp.httpclient;

import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.vcde.common.services.ssl.SSLUtils;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vsphere.vcde.http.apache.Apache4xRestrictedCipherSSLSocketFactory;

import java.net.ProxySelector;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A factory that creates HttpClients used in all places where there's no other sensible configuration.
 */
@Component
public class HttpClientFactory {
   private static final String HTTPS_SCHEME = "https";
   private static final int DEFAULT_HTTPS_PORT = 443;

   @Autowired
   private VSphereKeyStore vsphereKeyStore;
   @Autowired
   private ClsConfiguration configurationService;

   /**
    * Creates {@link HttpClient} with our defaults
    *
    * @return created {@link HttpClient}
    */
   public HttpClient getHttpClientWithClsDefaults() {

      // Passes a null TrustStrategy, and a ThumbprintTrustStrategy with no thumbprint only as the
      // hostname verifier. With no thumbprint, its verify always falls back to ordinary hostname
      // checking.
      return getHttpClient(
         configurationService.getInt(ConfigKey.VCSP_HTTPCLIENT_SOCKET_TIMEOUT),
         configurationService.getInt(ConfigKey.VCSP_HTTPCLIENT_CONNECTION_TIMEOUT),
         null,
         new ThumbprintTrustStrategy(null));
   }

   /**
    * Creates an {@link HttpClient} with ssl config
    *
    * @param socketTimeoutMs
    * @param connectionTimeoutMs
    * @param trustStrategy
    * @param hostnameVerifier
    * @return created HttpClient
    */
   public HttpClient getHttpClient(int socketTimeoutMs, int connectionTimeoutMs, final TrustStrategy trustStrategy,
                                   final X509HostnameVerifier hostnameVerifier) {
      // The base client is created first so that the https scheme below goes into the registry of
      // this client's own connection manager.
      final HttpClient httpClient = getHttpClient(socketTimeoutMs, connectionTimeoutMs);

      SSLContext context = SSLUtils
         .getSSLContextFromKeyStore(vsphereKeyStore.getTrustStore(), trustStrategy);
      Apache4xRestrictedCipherSSLSocketFactory sslFactory = new Apache4xRestrictedCipherSSLSocketFactory(
         context, hostnameVerifier);

      assert sslFactory != null;
      // Registering by the name "https" replaces any earlier https scheme, so this SSL factory
      // handles every https request made by this client.
      Scheme httpsScheme = new Scheme(HTTPS_SCHEME, DEFAULT_HTTPS_PORT, sslFactory);
      SchemeRegistry clientSchemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
      clientSchemeRegistry.register(httpsScheme);

      return httpClient;
   }

   /**
    * Creates a new {@link HttpClient} pre-configured with the client connection/socket timeouts.
    */
   public HttpClient getHttpClient(int socketTimeoutMs, int connectionTimeoutMs) {
      // SystemDefaultHttpClient takes its setup from JVM system properties; it is declared as
      // DefaultHttpClient so the route planner and retry handler setters are available.
      DefaultHttpClient httpClient = new SystemDefaultHttpClient();

      // Both timeouts are in milliseconds, and zero means wait indefinitely.
      HttpConnectionParams.setSoTimeout(httpClient.getParams(), socketTimeoutMs);
      HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeoutMs);
      SchemeRegistry clientSchemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
      // The planner consults the default ProxySelector when choosing each route, so JVM proxy
      // settings apply.
      ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(
                      clientSchemeRegistry, ProxySelector.getDefault());
      httpClient.setRoutePlanner(routePlanner);

      // With the no-argument constructor, a failed request is retried up to three times, but not
      // once it has been fully sent.
      httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler());

      return httpClient;
   }

}
