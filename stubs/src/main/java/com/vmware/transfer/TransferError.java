// Stand-in for the absent com.vmware.transfer type TransferError: only the members this project calls.
package com.vmware.transfer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/**
 * Why a transfer failed.
 */
public class TransferError implements Structure {
   private Kind kind;
   private String message;
   private String expectedChecksum;
   private String actualChecksum;

   public Kind getKind() {
      return kind;
   }

   public void setKind(Kind kind) {
      this.kind = kind;
   }

   public String getMessage() {
      return message;
   }

   public void setMessage(String message) {
      this.message = message;
   }

   public String getExpectedChecksum() {
      return expectedChecksum;
   }

   public void setExpectedChecksum(String expectedChecksum) {
      this.expectedChecksum = expectedChecksum;
   }

   public String getActualChecksum() {
      return actualChecksum;
   }

   public void setActualChecksum(String actualChecksum) {
      this.actualChecksum = actualChecksum;
   }

   @Override
   public String toString() {
      return kind + ": " + message;
   }

   /**
    * Kind of transfer error.
    */
   public static final class Kind extends ApiEnumeration<Kind> {
      public static final Kind CHECKSUM = new Kind("CHECKSUM");
      public static final Kind OTHER = new Kind("OTHER");
      private static final Kind[] CONSTANTS = { CHECKSUM, OTHER };

      private Kind(String name) {
         super(name);
      }

      /** The known constant of this name, else a new instance carrying the name. */
      @JsonCreator
      public static Kind valueOf(String name) {
         for (Kind c : CONSTANTS) {
            if (c.name().equals(name)) {
               return c;
            }
         }
         return new Kind(name);
      }

      private Object readResolve() {
         return valueOf(name());
      }
   }
}
