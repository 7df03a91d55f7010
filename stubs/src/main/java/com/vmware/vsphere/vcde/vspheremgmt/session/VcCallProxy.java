// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type VcCallProxy: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

/**
 * Runs calls against a management server.
 */
public class VcCallProxy {
   /** Runs the call against the given server and returns its result. */
   public <T> T invokeVcCall(String serverGuid, VcCallable<T> callable) throws Exception {
      return callable.call(serverGuid);
   }
}
