// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type VcCallable: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

/**
 * A call made against one management server.
 */
public interface VcCallable<T> {
   T call(String serverGuid) throws Exception;
}
