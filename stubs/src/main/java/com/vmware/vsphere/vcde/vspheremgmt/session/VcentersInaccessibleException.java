// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type VcentersInaccessibleException: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

/**
 * No management server that could serve a call can be reached.
 */
public class VcentersInaccessibleException extends Exception {
   private static final long serialVersionUID = 1L;

   public VcentersInaccessibleException(String message) {
      super(message);
   }
}
