// Stand-in for the absent com.vmware.vcde.common.services.lookup type LookupManager: only the members this project calls.
package com.vmware.vcde.common.services.lookup;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;

import org.apache.commons.lang.StringUtils;

/**
 * Service discovery on this machine. The library service is this server: setting {@code cls.url},
 * else {@code http://127.0.0.1:<port>/} with the port of system property {@code httpServerEndpoint.port}. The transfer service is at setting
 * {@code ts.url}, or is this server when that is blank. The only linked server is this one.
 */
public class LookupManager {
   private final ConfigurationService configurationService;

   public LookupManager(ConfigurationService configurationService) {
      this.configurationService = configurationService;
   }

   /** The end point of the service; URLs always end with "/". */
   public EndPoint getVcdeServiceEndPoint(Service service, boolean internal) {
      String url = service == Service.TransferService ? configurationService.getString("ts.url", null) : null;
      if (StringUtils.isBlank(url)) {
         url = configurationService.getString("cls.url", null);
      }
      if (StringUtils.isBlank(url)) {
         url = "http://127.0.0.1:" + System.getProperty("httpServerEndpoint.port") + "/";
      }
      return new EndPoint(URI.create(url.trim().endsWith("/") ? url.trim() : url.trim() + "/"));
   }

   /** Whether the server is linked with this one, which holds only for this server itself. */
   public boolean isLinkedVc(String serverGuid) {
      return serverGuid != null && serverGuid.equals(IdUtils.getServerGuid());
   }

   /**
    * A service end point.
    */
   public static class EndPoint {
      private final URI url;

      public EndPoint(URI url) {
         this.url = url;
      }

      public URI getUrl() {
         return url;
      }
   }
}
