// Stand-in for the absent com.vmware.vcde.common.services.lookup type GlobalLookupManager: only the members this project calls.
package com.vmware.vcde.common.services.lookup;

import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vcde.util.IPResolverUtil;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;

/**
 * Finds servers by host name: this machine's names and addresses mean this server (its port is
 * the port of its own URL); other hosts are answered from the CloudLookupManager cache.
 */
public class GlobalLookupManager {
   private final LookupManager lookupManager;
   private final CloudLookupManager cloudLookupManager;

   public GlobalLookupManager(LookupManager lookupManager, CloudLookupManager cloudLookupManager) {
      this.lookupManager = lookupManager;
      this.cloudLookupManager = cloudLookupManager;
   }

   public String getVcServerGuid(String hostname, Long httpsPort, SamlToken token) {
      if (isLocal(hostname)) {
         return IdUtils.getServerGuid();
      }
      String guid = cloudLookupManager.findServerGuid(hostname, httpsPort);
      if (guid == null) {
         throw new LookupException("Server " + hostname + " is not linked with this server");
      }
      return guid;
   }

   public int getVcHttpsPort(String serverGuid) {
      if (serverGuid.equals(IdUtils.getServerGuid())) {
         URI url = lookupManager.getVcdeServiceEndPoint(Service.ContentLibraryService, false).getUrl();
         return url.getPort() >= 0 ? url.getPort() : "https".equalsIgnoreCase(url.getScheme()) ? 443 : 80;
      }
      Long port = cloudLookupManager.findHttpsPort(serverGuid);
      if (port == null) {
         throw new LookupException("Server " + serverGuid + " is not known");
      }
      return port.intValue();
   }

   private static boolean isLocal(String hostname) {
      InetAddress address = IPResolverUtil.getInetAddress(hostname);
      try {
         return address != null && (address.isLoopbackAddress() || address.isAnyLocalAddress()
               || NetworkInterface.getByInetAddress(address) != null);
      } catch (SocketException e) {
         return false;
      }
   }
}
