// Stand-in for the absent com.vmware.vapi.protocol type ProtocolConnection: only the members this project calls.
package com.vmware.vapi.protocol;

import com.vmware.vapi.provider.local.LocalProvider;

/**
 * A connection to an API endpoint; its API provider is what client stubs call.
 */
public class ProtocolConnection {
   private final LocalProvider apiProvider;

   public ProtocolConnection(LocalProvider apiProvider) {
      this.apiProvider = apiProvider;
   }

   public LocalProvider getApiProvider() {
      return apiProvider;
   }
}
