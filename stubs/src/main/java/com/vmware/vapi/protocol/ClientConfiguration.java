// Stand-in for the absent com.vmware.vapi.protocol type ClientConfiguration: only the members this project calls.
package com.vmware.vapi.protocol;

/**
 * Client settings of a protocol connection (the defaults only).
 */
public class ClientConfiguration {
   private ClientConfiguration() {
   }

   /**
    * Builds a client configuration.
    */
   public static class Builder {
      public ClientConfiguration getConfig() {
         return new ClientConfiguration();
      }
   }
}
