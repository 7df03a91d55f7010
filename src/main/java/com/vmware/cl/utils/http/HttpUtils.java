/*
 * Fetches the SSL certificate thumbprint of an HTTPS server by sending one GET through a freshly
 * built Apache HttpClient and then asking the ThumbprintTrustStrategy used for that connection for
 * its server thumbprint. The four-argument getHttpClient starts from the two-argument one, which
 * sets timeouts, system proxy routing and retries, and then swaps in an https scheme whose SSL
 * context comes from an empty in-memory trust store plus the strategy. Requests pass through
 * postProcessAndExecute, which logs codes outside 100 to 299, and postProcessAndExecuteInt, which
 * sets the content type for requests with a body, executes, and turns failures into null. No state
 * is kept between calls.
 */
package com.vmware.cl.utils.http;

import com.vmware.cl.vcsp.Response;
import com.vmware.cl.vcsp.httpclient.ThumbprintTrustStrategy;
import com.vmware.vcde.common.services.ssl.SSLUtils;
import com.vmware.vcde.common.services.ssl.VSphereKeyStore;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.AllowAllThumbprintVerifier;
import com.vmware.vsphere.vcde.http.apache.Apache4xRestrictedCipherSSLSocketFactory;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.commons.lang.NotImplementedException;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class HttpUtils {
   private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class);
   private static final String KEYSTORE_TYPE_JKS = "JKS";
   /**
    * Both timeouts are 30 * 1000 = 30000 ms, that is 30 seconds, one for socket reads and one for
    * connecting.
    */
   private static final int HTTP_SOCKET_TIMEOUT_MILLISECONDS = 30 * 1000;
   private static final int HTTP_CONNECTION_TIMEOUT_MILLISECONDS = 30 * 1000;

   public String getHttpServerSslThumbprint(final String serverUrl) {
      // The strategy is handed in as both trust strategy and hostname verifier, and its thumbprint
      // is read after the request whether or not the request succeeded.
      final ThumbprintTrustStrategy trustStrategy = new ThumbprintTrustStrategy(null);
      HttpClient httpClient = null;
      try {
         // URI.create throws IllegalArgumentException for a malformed URL; that lands in the
         // generic catch, and the method still returns whatever the strategy holds.
         HttpGet httpGet = new HttpGet(URI.create(serverUrl));
         httpClient = getHttpClient(HTTP_SOCKET_TIMEOUT_MILLISECONDS, HTTP_CONNECTION_TIMEOUT_MILLISECONDS, trustStrategy, trustStrategy);
         postProcessAndExecute(httpClient, httpGet);
      } catch (SSLException e) {
         logger.warn("Ignoring expected SSLException: {}", e.getMessage());
      } catch (Exception e) {
         logger.warn("Error executing request!", e);
      } finally {
         if (httpClient != null) {
            // Shutting down the connection manager releases the client's connections; each call
            // builds and discards its own client.
            httpClient.getConnectionManager().shutdown();
         }
      }
      return trustStrategy.getServerThumbprint();
   }

   private HttpResponse postProcessAndExecute(HttpClient httpClient, HttpUriRequest request)
         throws ClientProtocolException, IOException {
      HttpResponse response = postProcessAndExecuteInt(httpClient, request);
      if (response != null) {
         int statusCode = response.getStatusLine().getStatusCode();
         // Any code outside 100 to 299 is logged at debug, e.g. 404 or 302, while 204 is not; the
         // response is returned either way.
         if (statusCode < 100 || statusCode >= 300) {
            logger.debug("invalide response: " + statusCode);
         }
      }
      return response;
   }

   private HttpResponse postProcessAndExecuteInt(HttpClient httpClient, HttpUriRequest request) throws IOException {
      postProcessRequest(request);
      try {
         HttpResponse response = httpClient.execute(request, new BasicHttpContext());
         // For a 403 the body is read to its end and its stream closed so the connection can be
         // released; other responses are returned with the entity untouched.
         if (response.getStatusLine().getStatusCode() == 403) {
            HttpEntity entity = response.getEntity();
            EntityUtils.consumeQuietly(entity);
         }
         return response;
      } catch (SSLException e) {
         logger.warn("Got SSLException: {}", e.getMessage());
         // Returning null instead of rethrowing means callers see null for any execution failure.
         return null;
      } catch (Exception e) {
         logger.warn("Error executing request!", e);
         return null;
      }
   }

   private void postProcessRequest(HttpUriRequest request) {
      // Only requests that carry a body get the Content-Type header, so a GET is sent unchanged.
      if (request instanceof HttpEntityEnclosingRequest) {
         request.setHeader(HTTP.CONTENT_TYPE, Response.CONTENT_TYPE.toString());
      }
   }

   private HttpClient getHttpClient(int socketTimeoutMs, int connectionTimeoutMs,
         TrustStrategy trustStrategy, X509HostnameVerifier hostnameVerifier) {
      HttpClient httpClient = getHttpClient(socketTimeoutMs, connectionTimeoutMs);
      DummyVsphereKeyStore keyStore = new DummyVsphereKeyStore();
      try {
         // If init throws, the keyStore field stays null, and that null is what getTrustStore
         // passes to SSLUtils.
         keyStore.init();
      } catch (Exception e) {
         // keystore init failures are ignored
      }
      SSLContext sslContext = SSLUtils.getSSLContextFromKeyStore(keyStore.getTrustStore(), trustStrategy);
      Apache4xRestrictedCipherSSLSocketFactory sslSocketFactory = new Apache4xRestrictedCipherSSLSocketFactory(sslContext, hostnameVerifier);
      assert sslSocketFactory != null;

      // Registering under the name https replaces the registry's existing https scheme, so https
      // routes on this client, default port 443, use the restricted-cipher factory built from the
      // strategy.
      Scheme httpsScheme = new Scheme("https", 443, (SchemeSocketFactory) sslSocketFactory);
      SchemeRegistry clientSchemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
      clientSchemeRegistry.register(httpsScheme);

      return httpClient;
   }

   private HttpClient getHttpClient(int socketTimeoutMs, int connectionTimeoutMs) {
      // SystemDefaultHttpClient takes its settings from system properties; the scheme registry it
      // owns is the same one the route planner and the later https registration use.
      DefaultHttpClient httpClient = new SystemDefaultHttpClient();

      // set local timeout
      HttpConnectionParams.setSoTimeout(httpClient.getParams(), socketTimeoutMs);
      HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeoutMs);
      // use the same scheme registry as the DefaultHttpClient
      SchemeRegistry clientSchemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();

      // use the predefined PAC according to System.properties
      // include http(s).proxyHost, http(s).proxyPort, http(s).nonProxyHosts
      ProxySelectorRoutePlanner routePlanner = new ProxySelectorRoutePlanner(clientSchemeRegistry,
            ProxySelector.getDefault());
      httpClient.setRoutePlanner(routePlanner);

      // using default retry handler that retries 3 times
      httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler());
      return httpClient;
   }

   // Key store backed by an empty in-memory JKS trust store
   private class DummyVsphereKeyStore implements VSphereKeyStore {
      private KeyStore keyStore;

      public void init() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
         this.keyStore = KeyStore.getInstance(KEYSTORE_TYPE_JKS);
         // Loading with a null stream creates an empty key store, so the trust store holds no
         // entries.
         keyStore.load(null, null);
      }

      public KeyStore.Entry getKeyStoreEntry(String key) {
         throw new NotImplementedException();
      }

      @Override
      public KeyStore getTrustStore() {
         return keyStore;
      }

      public ThumbprintVerifier getThumbprintVerifier() {
         return new AllowAllThumbprintVerifier();
      }
   }
}
