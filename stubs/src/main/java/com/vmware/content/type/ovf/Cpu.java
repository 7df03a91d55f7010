// Stand-in for the absent com.vmware.content.type.ovf type Cpu: only the members this project calls.
package com.vmware.content.type.ovf;

import com.vmware.vapi.bindings.Structure;

/** CPU of a VM template. */
public class Cpu implements Structure {
   private Long numCpus;
   private Long reservation;
   private Long limit;
   private Long shares;

   public Long getNumCpus() {
      return numCpus;
   }

   public void setNumCpus(Long numCpus) {
      this.numCpus = numCpus;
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
