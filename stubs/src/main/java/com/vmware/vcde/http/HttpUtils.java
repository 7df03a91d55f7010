// Stand-in for the absent com.vmware.vcde.http type HttpUtils: only the members this project calls.
package com.vmware.vcde.http;

/**
 * HTTP helpers.
 */
public final class HttpUtils {
   private HttpUtils() {
   }

   /** Removes the brackets around an IPv6 literal host, so it compares with certificate names. */
   public static String adjustIpv6Hostname(String host) {
      if (host != null && host.length() > 1 && host.startsWith("[") && host.endsWith("]")) {
         return host.substring(1, host.length() - 1);
      }
      return host;
   }
}
