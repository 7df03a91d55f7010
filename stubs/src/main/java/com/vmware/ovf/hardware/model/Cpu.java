// Stand-in for the absent com.vmware.ovf.hardware.model type Cpu: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** The virtual CPUs (ResourceType 3). */
public class Cpu {
   private final long cpuNums;
   private final Allocation allocation;

   public Cpu(long cpuNums, Allocation allocation) {
      this.cpuNums = cpuNums;
      this.allocation = allocation;
   }

   public long getCpuNums() {
      return cpuNums;
   }

   public Allocation getAllocation() {
      return allocation;
   }
}
