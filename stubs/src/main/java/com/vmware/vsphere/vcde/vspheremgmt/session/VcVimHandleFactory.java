// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type VcVimHandleFactory: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcde.configuration.FileConfigurationService;
import com.vmware.vim.sso.client.SamlToken;

/**
 * Lends connections to management servers. The only server reachable is the stand-in of the
 * server this service belongs to; any other is inaccessible.
 */
public class VcVimHandleFactory {
   /** The stand-in server's datastores are those the settings name (see StandInDatastores). */
   public VcVimHandleFactory(FileConfigurationService settings) {
      StandInDatastores.use(settings);
   }

   /** A connection to the default server. */
   public VcVimHandle borrow() {
      return borrow(null);
   }

   public VcVimHandle borrow(String serverGuid) {
      if (!StandInServer.isThisServer(serverGuid)) {
         throw new UnsupportedOperationException(
               "No connection to management server " + serverGuid + " is available");
      }
      return new StandInServer();
   }

   /** A connection acting with the token's identity. */
   public VcVimHandle borrowRaw(String serverGuid, SamlToken token) {
      return borrow(serverGuid);
   }

   public boolean canBorrow(String serverGuid) {
      return StandInServer.isThisServer(serverGuid);
   }

   /** Forgets the server's connections; none are held. */
   public void remove(String serverGuid) {
   }
}
