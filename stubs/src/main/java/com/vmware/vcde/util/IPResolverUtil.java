// Stand-in for the absent com.vmware.vcde.util type IPResolverUtil: only the members this project calls.
package com.vmware.vcde.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.google.common.net.InetAddresses;

/**
 * Resolves host names without asking any name server: IP literals, "localhost" and this
 * machine's own name are resolved, other names are not.
 */
public final class IPResolverUtil {
   private IPResolverUtil() {
   }

   /** The address of the host, or null when it cannot be resolved here. */
   public static InetAddress getInetAddress(String host) {
      if (host == null || host.isEmpty()) {
         return null;
      }
      String literal = host.startsWith("[") && host.endsWith("]")
            ? host.substring(1, host.length() - 1) : host;
      try {
         if (InetAddresses.isInetAddress(literal)) {
            return InetAddress.getByAddress(host, InetAddresses.forString(literal).getAddress());
         }
         if ("localhost".equalsIgnoreCase(host)) {
            return InetAddress.getByAddress(host, InetAddress.getLoopbackAddress().getAddress());
         }
         InetAddress local = InetAddress.getLocalHost();
         return host.equalsIgnoreCase(local.getHostName()) ? local : null;
      } catch (UnknownHostException e) {
         return null;
      }
   }
}
