// Stand-in for the absent com.vmware.vcde.common.services type VapiConfigBase: only the members this project calls.
package com.vmware.vcde.common.services;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Configuration;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.provider.local.LocalProvider;
import com.vmware.vcde.configuration.ConfigurationService;

/**
 * Base of the Spring configurations that publish API client stubs for web apps. Every stub is
 * served in this process (see StubFactory): calls run on the caller's thread, so the thread-pool
 * settings are accepted but unused, and a web app's remote URL is only recorded.
 */
@Configuration
public class VapiConfigBase implements ApplicationContextAware {
   private static final Logger logger = LoggerFactory.getLogger(VapiConfigBase.class);

   @Autowired
   @Qualifier("configurationService")
   protected ConfigurationService configurationService;

   private final LocalProvider apiProvider = new LocalProvider();
   private final Map<String, URI> remoteUrls = new ConcurrentHashMap<>();

   public VapiConfigBase(int threadPoolSize, int keepAliveTimeSeconds, int queueSize,
         String threadPrefix) {
   }

   @Override
   public void setApplicationContext(ApplicationContext applicationContext) {
      apiProvider.setApplicationContext(applicationContext);
   }

   /** Prepares the stubs of a web app of this process. */
   protected void initStub(String webAppName, Class<? extends Service> sessionService) {
      remoteUrls.remove(webAppName);
   }

   /** Prepares the stubs of a web app configured at a remote URL. */
   protected void initStub(String webAppName, URI remoteUrl, Class<? extends Service> sessionService) {
      remoteUrls.put(webAppName, remoteUrl);
   }

   /** A client stub of the interface, served by the beans of this process. */
   protected <T extends Service> T createStub(String webAppName, Class<T> iface) {
      if (remoteUrls.containsKey(webAppName)) {
         logger.warn("{} of web app {} is served in this process, not at {}", iface.getName(),
               webAppName, remoteUrls.get(webAppName));
      }
      return new StubFactory(apiProvider).createStub(iface, new StubConfiguration());
   }
}
