// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type VcVimHandleFactory: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vim.sso.client.SamlToken;

/**
 * Lends connections to management servers. This program reaches no management server, so there is
 * no connection to lend.
 */
public class VcVimHandleFactory {
   /** A connection to the default server. */
   public VcVimHandle borrow() {
      return borrow(null);
   }

   public VcVimHandle borrow(String serverGuid) {
      throw noServer(serverGuid);
   }

   /** A connection acting with the token's identity. */
   public VcVimHandle borrowRaw(String serverGuid, SamlToken token) {
      throw noServer(serverGuid);
   }

   public boolean canBorrow(String serverGuid) {
      return false;
   }

   /** Forgets the server's connections; none are held. */
   public void remove(String serverGuid) {
   }

   private static UnsupportedOperationException noServer(String serverGuid) {
      return new UnsupportedOperationException(
            "No connection to management server " + serverGuid + " is available");
   }
}
