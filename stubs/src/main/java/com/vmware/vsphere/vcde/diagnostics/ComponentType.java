// Stand-in for the absent com.vmware.vsphere.vcde.diagnostics type ComponentType: only the members this project calls.
package com.vmware.vsphere.vcde.diagnostics;

/**
 * The component a set of metrics belongs to.
 */
public enum ComponentType {
   CLS, API_CALL_PROFILE
}
