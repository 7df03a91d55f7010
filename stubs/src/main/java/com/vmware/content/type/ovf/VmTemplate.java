// Stand-in for the absent com.vmware.content.type.ovf type VmTemplate: only the members this project calls.
package com.vmware.content.type.ovf;

import java.util.List;

import com.vmware.content.type.ovf.policy.StoragePolicy;
import com.vmware.vapi.bindings.Structure;

/** VM of an OVF template. */
public class VmTemplate implements Structure {
   private String vmName;
   private String osType;
   private String osDescription;
   private Cpu cpu;
   private Memory memory;
   private List<Disk> disks;
   private List<DiskController> diskControllers;
   private List<Nic> nics;
   private List<USBController> usbControllers;
   private List<VideoCard> videoCards;
   private List<Drive> drives;
   private List<Floppy> floppies;
   private List<StoragePolicy> storagePolicies;

   public String getVmName() {
      return vmName;
   }

   public void setVmName(String vmName) {
      this.vmName = vmName;
   }

   public String getOsType() {
      return osType;
   }

   public void setOsType(String osType) {
      this.osType = osType;
   }

   public String getOsDescription() {
      return osDescription;
   }

   public void setOsDescription(String osDescription) {
      this.osDescription = osDescription;
   }

   public Cpu getCpu() {
      return cpu;
   }

   public void setCpu(Cpu cpu) {
      this.cpu = cpu;
   }

   public Memory getMemory() {
      return memory;
   }

   public void setMemory(Memory memory) {
      this.memory = memory;
   }

   public List<Disk> getDisks() {
      return disks;
   }

   public void setDisks(List<Disk> disks) {
      this.disks = disks;
   }

   public List<DiskController> getDiskControllers() {
      return diskControllers;
   }

   public void setDiskControllers(List<DiskController> diskControllers) {
      this.diskControllers = diskControllers;
   }

   public List<Nic> getNics() {
      return nics;
   }

   public void setNics(List<Nic> nics) {
      this.nics = nics;
   }

   public List<USBController> getUsbControllers() {
      return usbControllers;
   }

   public void setUsbControllers(List<USBController> usbControllers) {
      this.usbControllers = usbControllers;
   }

   public List<VideoCard> getVideoCards() {
      return videoCards;
   }

   public void setVideoCards(List<VideoCard> videoCards) {
      this.videoCards = videoCards;
   }

   public List<Drive> getDrives() {
      return drives;
   }

   public void setDrives(List<Drive> drives) {
      this.drives = drives;
   }

   public List<Floppy> getFloppies() {
      return floppies;
   }

   public void setFloppies(List<Floppy> floppies) {
      this.floppies = floppies;
   }

   public List<StoragePolicy> getStoragePolicies() {
      return storagePolicies;
   }

   public void setStoragePolicies(List<StoragePolicy> storagePolicies) {
      this.storagePolicies = storagePolicies;
   }
}
