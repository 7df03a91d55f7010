// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type VcenterServersInfo: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import java.util.Set;

/**
 * The management servers this service works with.
 */
public interface VcenterServersInfo {
   boolean areDatastoresAccessibleToAllServers();

   String getNextVcenter(String currentVcenterId);

   Set<String> list();

   boolean hasVcenter(String serverGuid);

   String getCurrentVcenter();
}
