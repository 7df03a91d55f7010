// Stand-in for the absent com.vmware.ovf.hardware.model type Allocation: only the members this project calls.
package com.vmware.ovf.hardware.model;

/** Resource allocation of a CPU or memory item (Limit, Reservation, Weight); null when unset. */
public class Allocation {
   private final Long limit;
   private final Long reservation;
   private final Long shares;

   public Allocation(Long limit, Long reservation, Long shares) {
      this.limit = limit;
      this.reservation = reservation;
      this.shares = shares;
   }

   public Long getLimit() {
      return limit;
   }

   public Long getReservation() {
      return reservation;
   }

   public Long getShares() {
      return shares;
   }

   /** "custom" when the shares are given, otherwise null. */
   public String getSharesLevel() {
      return shares == null ? null : "custom";
   }
}
