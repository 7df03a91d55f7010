// Stand-in for the absent com.vmware.ovf.hardware.model type Hardware: only the members this project calls.
package com.vmware.ovf.hardware.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The hardware of one virtual system; cpu and memory are null when the section has none. */
public class Hardware {
   private Cpu cpu;
   private Memory memory;
   private final List<Disk> disks = new ArrayList<>();
   private final List<DiskController> diskControllers = new ArrayList<>();
   private final List<USBController> usbControllers = new ArrayList<>();
   private final List<NetworkAdapter> networkAdapters = new ArrayList<>();
   private final List<VideoCard> videoCards = new ArrayList<>();
   private final List<Drive> drives = new ArrayList<>();
   private final List<Floppy> floppies = new ArrayList<>();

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

   public Collection<Disk> getDisks() {
      return disks;
   }

   public Collection<DiskController> getDiskControllers() {
      return diskControllers;
   }

   public Collection<USBController> getUSBControllers() {
      return usbControllers;
   }

   public Collection<NetworkAdapter> getNetworkAdapters() {
      return networkAdapters;
   }

   public Collection<VideoCard> getVideoCards() {
      return videoCards;
   }

   public Collection<Drive> getDrives() {
      return drives;
   }

   public Collection<Floppy> getFloppies() {
      return floppies;
   }
}
