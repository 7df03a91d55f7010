// Stand-in for the absent com.vmware.vapi.cis.authn type ProtocolFactory: only the members this project calls.
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.provider.local.LocalProvider;

/**
 * Opens protocol connections. No network is used: every connection is served by the API
 * providers of this process (the running Spring application context), whatever the URL.
 */
public class ProtocolFactory {
   /**
    * Ignores url and both configurations, unlike vAPI, whose factory connects over HTTP to url.
    */
   public ProtocolConnection getHttpConnection(String url, ClientConfiguration clientConfig,
         HttpConfiguration httpConfig) {
      return new ProtocolConnection(new LocalProvider());
   }
}
