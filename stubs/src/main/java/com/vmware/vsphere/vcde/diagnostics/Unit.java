// Stand-in for the absent com.vmware.vsphere.vcde.diagnostics type Unit: only the members this project calls.
package com.vmware.vsphere.vcde.diagnostics;

/**
 * The unit of a metric value.
 */
public enum Unit {
   COUNT, COUNTER, MILLISECONDS
}
