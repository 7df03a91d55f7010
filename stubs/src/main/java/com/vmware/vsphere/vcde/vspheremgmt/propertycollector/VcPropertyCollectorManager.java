// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.propertycollector type VcPropertyCollectorManager: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

/**
 * Keeps the property collectors of management servers; none are held here.
 */
public class VcPropertyCollectorManager {
   /** Drops the server's property collector; there is none to drop. */
   public void removePropertyCollector(String serverGuid) {
   }
}
