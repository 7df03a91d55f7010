// Stand-in for the absent com.vmware.content.type.ovf type VAppTemplate: only the members this project calls.
package com.vmware.content.type.ovf;

import java.util.List;

import com.vmware.content.type.ovf.policy.StoragePolicy;
import com.vmware.vapi.bindings.Structure;

/** vApp of an OVF template. */
public class VAppTemplate implements Structure {
   private String vappName;
   private List<VmTemplate> vmTemplates;
   private List<StoragePolicy> storagePolicies;

   public String getVappName() {
      return vappName;
   }

   public void setVappName(String vappName) {
      this.vappName = vappName;
   }

   public List<VmTemplate> getVmTemplates() {
      return vmTemplates;
   }

   public void setVmTemplates(List<VmTemplate> vmTemplates) {
      this.vmTemplates = vmTemplates;
   }

   public List<StoragePolicy> getStoragePolicies() {
      return storagePolicies;
   }

   public void setStoragePolicies(List<StoragePolicy> storagePolicies) {
      this.storagePolicies = storagePolicies;
   }
}
