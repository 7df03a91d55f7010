// Stand-in for the absent com.vmware.vcde.common.services.lookup type CloudLookupManager: only the members this project calls.
package com.vmware.vcde.common.services.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory cache of servers that are not linked with this one: server GUID to host and port.
 */
public class CloudLookupManager {
   private final Map<String, Object[]> servers = new ConcurrentHashMap<>();

   public void cacheCloudVcInfo(String serverGuid, String hostname, Long httpsPort) {
      servers.put(serverGuid, new Object[] {hostname, httpsPort});
   }

   /** The GUID cached for the host (and port, when given), or null. */
   String findServerGuid(String hostname, Long httpsPort) {
      for (Map.Entry<String, Object[]> e : servers.entrySet()) {
         if (hostname.equalsIgnoreCase((String) e.getValue()[0])
               && (httpsPort == null || httpsPort.equals(e.getValue()[1]))) {
            return e.getKey();
         }
      }
      return null;
   }

   /** The port cached for the server, or null. */
   Long findHttpsPort(String serverGuid) {
      Object[] info = servers.get(serverGuid);
      return info == null ? null : (Long) info[1];
   }
}
