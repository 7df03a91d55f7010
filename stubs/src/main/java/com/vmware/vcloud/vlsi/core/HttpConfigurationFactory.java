// Stand-in for the absent com.vmware.vcloud.vlsi.core type HttpConfigurationFactory: only the members this project calls.
package com.vmware.vcloud.vlsi.core;

import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vsphere.vcde.trust.TrustManagerConfigurationService;

/**
 * Configures the HTTP client of management-server connections.
 */
public final class HttpConfigurationFactory {
   private HttpConfigurationFactory() {
   }

   /**
    * Nothing to configure: this program opens no connection to a management server.
    */
   public static void init(ConnectionConfiguration connectionConfiguration,
         TrustManagerConfigurationService trustManagerConfigurationService) {
   }
}
