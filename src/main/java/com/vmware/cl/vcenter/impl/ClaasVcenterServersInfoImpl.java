/*
 * Gives the vSphere session layer its view of vCenter servers under the cls-cloud profile by
 * forwarding listing, lookup and rotation calls to the vcenter manager bean, keeping no state of
 * its own.
 */
package com.vmware.cl.vcenter.impl;

import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcenterServersInfo;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service(value = "vcenterServersInfo")
public class ClaasVcenterServersInfoImpl implements VcenterServersInfo {
   @Autowired
   private ClaasVcenterManager vcenterManager;

   @Override
   public boolean areDatastoresAccessibleToAllServers() {
      return true;
   }

   @Override
   public String getNextVcenter(String currentVcenterId) {
      return vcenterManager.getNextVcenter(currentVcenterId);
   }

   @Override
   public Set<String> list() {
      return vcenterManager.list();
   }

   @Override
   public boolean hasVcenter(String serverGuid) {
      return vcenterManager.hasVcenter(serverGuid);
   }

   @Override
   public String getCurrentVcenter() {
      return vcenterManager.getCurrentVcenter();
   }

}
