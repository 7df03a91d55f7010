// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.session type LocalVcenterServersInfo: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.Collections;
import java.util.Set;

/**
 * The management servers of this service: the one stand-in server of this machine, whose GUID is
 * the setting "server.guid".
 */
public class LocalVcenterServersInfo implements VcenterServersInfo {
   private final String serverGuid;

   public LocalVcenterServersInfo(ConfigurationService configurationService) {
      serverGuid = configurationService.getString("server.guid");
      IdUtils.setServerGuid(serverGuid);
   }

   @Override
   public boolean areDatastoresAccessibleToAllServers() {
      return true;
   }

   @Override
   public String getNextVcenter(String currentVcenterId) {
      return serverGuid;
   }

   @Override
   public Set<String> list() {
      return Collections.singleton(serverGuid);
   }

   @Override
   public boolean hasVcenter(String serverGuid) {
      return this.serverGuid.equalsIgnoreCase(serverGuid);
   }

   @Override
   public String getCurrentVcenter() {
      return serverGuid;
   }
}
