// Stand-in for the absent com.vmware.transfer type TransferStatus: only the members this project calls.
package com.vmware.transfer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * State of a transfer item or endpoint.
 */
public final class TransferStatus extends ApiEnumeration<TransferStatus> {
   public static final TransferStatus WAITING = new TransferStatus("WAITING");
   public static final TransferStatus TRANSFERRING = new TransferStatus("TRANSFERRING");
   public static final TransferStatus VALIDATING = new TransferStatus("VALIDATING");
   public static final TransferStatus DONE = new TransferStatus("DONE");
   public static final TransferStatus ERROR = new TransferStatus("ERROR");
   private static final TransferStatus[] CONSTANTS = { WAITING, TRANSFERRING, VALIDATING, DONE, ERROR };

   private TransferStatus(String name) {
      super(name);
   }

   /** The known constant of this name, else a new instance carrying the name. */
   @JsonCreator
   public static TransferStatus valueOf(String name) {
      for (TransferStatus c : CONSTANTS) {
         if (c.name().equals(name)) {
            return c;
         }
      }
      return new TransferStatus(name);
   }

   private Object readResolve() {
      return valueOf(name());
   }

   public Values getEnumValue() {
      for (Values v : Values.values()) {
         if (v.name().equals(name())) {
            return v;
         }
      }
      return Values._UNKNOWN;
   }

   /**
    * Order kept by UpdateSessionFileImpl (smallest wins): ERROR, the in-progress states, DONE.
    */
   public enum Values {
      ERROR, WAITING, TRANSFERRING, VALIDATING, DONE, _UNKNOWN
   }
}
