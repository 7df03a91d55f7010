// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.vapi type VapiHandleFactory: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.vapi;

import com.vmware.vapi.core.ExecutionContext;

/**
 * Lends API connections to servers. No server connection is made yet, so there is none to lend.
 */
public class VapiHandleFactory {
   public VapiHandle borrow(String serverGuid, ExecutionContext executionContext) {
      throw new UnsupportedOperationException(
            "No API connection to server " + serverGuid + " is available");
   }
}
