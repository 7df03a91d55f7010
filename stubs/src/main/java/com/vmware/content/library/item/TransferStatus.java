// Stand-in for the absent com.vmware.content.library.item type TransferStatus: only the members this project calls.
package com.vmware.content.library.item;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;

/** Transfer state of a session file. */
public final class TransferStatus extends ApiEnumeration<TransferStatus> {
   public static final TransferStatus WAITING_FOR_TRANSFER = new TransferStatus("WAITING_FOR_TRANSFER");
   public static final TransferStatus TRANSFERRING = new TransferStatus("TRANSFERRING");
   public static final TransferStatus VALIDATING = new TransferStatus("VALIDATING");
   public static final TransferStatus READY = new TransferStatus("READY");
   public static final TransferStatus ERROR = new TransferStatus("ERROR");

   private TransferStatus(String name) {
      super(name);
   }

   /** The constant of this name, or a new value for an unknown name. */
   @JsonCreator
   public static TransferStatus valueOf(String name) {
      for (TransferStatus known : new TransferStatus[] {WAITING_FOR_TRANSFER, TRANSFERRING, VALIDATING, READY,
            ERROR}) {
         if (known.name().equals(name)) {
            return known;
         }
      }
      return new TransferStatus(name);
   }
}
