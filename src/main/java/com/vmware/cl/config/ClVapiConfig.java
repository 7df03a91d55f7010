/*
 * Spring configuration that publishes content library and transfer service stubs as beans, each
 * made by createStub for one of two web-app names injected by qualifier. After injection, init
 * registers a Session stub for the library web app and then for the transfer web app. The transfer
 * web app is pointed at the URI from the ts.url setting when that setting is non-blank. Library,
 * item, download-session and file beans use clsWar, while the transfer service and login-info
 * manager beans use tsWar.
 */
package com.vmware.cl.config;

import com.vmware.cis.Session;
import com.vmware.content.Library;
import com.vmware.content.library.Item;
import com.vmware.content.library.item.DownloadSession;
import com.vmware.transfer.TransferService;
import com.vmware.transferinternal.VcenterLoginInfoManager;
import com.vmware.vcde.common.services.VapiConfigBase;

import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ClVapiConfig extends VapiConfigBase {

   // Configuration key for the URL of a remote TS service.
   private static final String TS_REMOTE_URL = "ts.url";

   @Autowired
   @Qualifier("clsWebAppName")
   private String clsWar;
   @Autowired
   @Qualifier("tsWebAppName")
   private String tsWar;

   public ClVapiConfig(int threadPoolSize, int keepAliveTimeSeconds,
         int queueSize, String threadPrefix) {
      super(threadPoolSize, keepAliveTimeSeconds, queueSize, threadPrefix);
   }

   /**
    * Runs after field injection, so clsWar and tsWar are already set. When ts.url is blank and
    * both names are equal, the second initStub call is skipped because the first call already
    * covered that name.
    */
   @PostConstruct
   private void init() {
      initStub(this.clsWar, Session.class);
      if (isTsUrlOverridden()) {
         // The TS service can be configured as remote.
         initStub(this.tsWar, getTsUrl(), Session.class);
      } else if (!clsWar.equals(tsWar)) {
         // Here, we are sure it is not remote. But the initialisation for it
         // wasn't done yet. It can still match CLS - in this case, it was
         // already initialised.
         initStub(this.tsWar, Session.class);
      }
   }

   @Bean
   @Qualifier("clLibraryItem")
   public Item vapiLibraryItemService() {
      return createStub(clsWar, Item.class);
   }

   @Bean
   @Qualifier("clLibrary")
   public Library vapiLibraryService() {
      return createStub(clsWar, Library.class);
   }

   /**
    * Registered under an explicit bean name, while the library beans use a qualifier next to the
    * Bean annotation.
    */
   @Bean(name="clTransferService")
   public TransferService vapiClTransferService() {
      return createStub(tsWar, TransferService.class);
   }

   @Bean
   public VcenterLoginInfoManager vapiVcenterLoginInfoManager() {
      return createStub(tsWar, VcenterLoginInfoManager.class);
   }

   /**
    * Blank or whitespace-only values count as not set, so a ts.url of only spaces keeps the
    * transfer service on the tsWar name without a URI.
    */
   private boolean isTsUrlOverridden() {
      String tsUrl = configurationService.getString(TS_REMOTE_URL);
      if (tsUrl == null || tsUrl.trim().isEmpty()) {
         return false;
      }
      return true;
   }

   /**
    * Called from init only after isTsUrlOverridden returned true. The value is parsed untrimmed,
    * so surrounding whitespace that the blank check ignored is not removed here. A parse failure
    * leaves init as an IllegalArgumentException that wraps the URISyntaxException and names the
    * ts.url key.
    */
   private URI getTsUrl() {
      try {
         return new URI(configurationService.getString(TS_REMOTE_URL));
      } catch (URISyntaxException e) {
         throw new IllegalArgumentException(
               "Unable to parse URL for TS VAPI endpoint from configuration "
                     + "parameter " + TS_REMOTE_URL,
               e);
      }
   }

   @Bean
   public DownloadSession vapiDownloadSession() {
      return createStub(clsWar, DownloadSession.class);
   }

   @Bean
   public com.vmware.content.library.item.downloadsession.File vapiDownloadSessionFile() {
      return createStub(clsWar, com.vmware.content.library.item.downloadsession.File.class);
   }

   @Bean
   public com.vmware.content.library.item.File vapiItemFile() {
      return createStub(clsWar, com.vmware.content.library.item.File.class);
   }

}
