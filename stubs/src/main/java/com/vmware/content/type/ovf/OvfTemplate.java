// Stand-in for the absent com.vmware.content.type.ovf type OvfTemplate: only the members this project calls.
package com.vmware.content.type.ovf;

import java.util.List;

import com.vmware.content.type.ovf.policy.StoragePolicyGroup;
import com.vmware.vapi.bindings.Structure;

/** Summary of an OVF package. */
public class OvfTemplate implements Structure {
   /**
    * Unlike the SDK's generated structures, this stub has no value-based equals, hashCode or
    * toString, so OvfTemplate objects with equal fields are still unequal.
    */
   private String id;
   private String version;
   private String libraryIdParent;
   private Boolean isVappTemplate;
   private VmTemplate vmTemplate;
   private VAppTemplate vappTemplate;
   private List<Network> networks;
   private List<StoragePolicyGroup> storagePolicyGroups;
   private Long vmCount;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getLibraryIdParent() {
      return libraryIdParent;
   }

   public void setLibraryIdParent(String libraryIdParent) {
      this.libraryIdParent = libraryIdParent;
   }

   public Boolean getIsVappTemplate() {
      return isVappTemplate;
   }

   public void setIsVappTemplate(Boolean isVappTemplate) {
      this.isVappTemplate = isVappTemplate;
   }

   public VmTemplate getVmTemplate() {
      return vmTemplate;
   }

   public void setVmTemplate(VmTemplate vmTemplate) {
      this.vmTemplate = vmTemplate;
   }

   public VAppTemplate getVappTemplate() {
      return vappTemplate;
   }

   public void setVappTemplate(VAppTemplate vappTemplate) {
      this.vappTemplate = vappTemplate;
   }

   public List<Network> getNetworks() {
      return networks;
   }

   public void setNetworks(List<Network> networks) {
      this.networks = networks;
   }

   public List<StoragePolicyGroup> getStoragePolicyGroups() {
      return storagePolicyGroups;
   }

   public void setStoragePolicyGroups(List<StoragePolicyGroup> storagePolicyGroups) {
      this.storagePolicyGroups = storagePolicyGroups;
   }

   public Long getVmCount() {
      return vmCount;
   }

   public void setVmCount(long vmCount) {
      this.vmCount = vmCount;
   }
}
