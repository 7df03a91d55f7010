// Stand-in for the absent com.vmware.vapi.protocol type HttpConfiguration: only the members this project calls.
package com.vmware.vapi.protocol;

/**
 * HTTP settings of a protocol connection (the defaults only).
 */
public class HttpConfiguration {
   private HttpConfiguration() {
   }

   /**
    * Builds an HTTP configuration.
    */
   public static class Builder {
      public HttpConfiguration getConfig() {
         return new HttpConfiguration();
      }
   }
}
