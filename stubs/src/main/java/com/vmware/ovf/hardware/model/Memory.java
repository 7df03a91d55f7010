// Stand-in for the absent com.vmware.ovf.hardware.model type Memory: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** The memory (ResourceType 4), in megabytes. */
public class Memory {
   private final long memoryMb;
   private final Allocation allocation;

   public Memory(long memoryMb, Allocation allocation) {
      this.memoryMb = memoryMb;
      this.allocation = allocation;
   }

   public long getMemoryMb() {
      return memoryMb;
   }

   public Allocation getAllocation() {
      return allocation;
   }
}
