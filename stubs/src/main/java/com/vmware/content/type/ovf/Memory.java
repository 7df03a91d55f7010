// Stand-in for the absent com.vmware.content.type.ovf type Memory: only the members this project calls.
package com.vmware.content.type.ovf;

import com.vmware.vapi.bindings.Structure;

/** Memory of a VM template. */
public class Memory implements Structure {
   private Long size;
   private Long reservation;
   private Long limit;
   private Long shares;

   public Long getSize() {
      return size;
   }

   public void setSize(Long size) {
      this.size = size;
   }

   public Long getReservation() {
      return reservation;
   }

   public void setReservation(Long reservation) {
      this.reservation = reservation;
   }

   public Long getLimit() {
      return limit;
   }

   public void setLimit(Long limit) {
      this.limit = limit;
   }

   public Long getShares() {
      return shares;
   }

   public void setShares(Long shares) {
      this.shares = shares;
   }
}
