// Stand-in for the absent com.vmware.content.library.item.updatesession type WarningType: only the members this project calls.
package com.vmware.content.library.item.updatesession;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;

/** Kind of preview warning. */
public final class WarningType extends ApiEnumeration<WarningType> {
   /** The known values, in declaration order, and _UNKNOWN for any other name. */
   public enum Values {
      EXPIRED_CERTIFICATE, NOT_YET_VALID_CERTIFICATE, SELF_SIGNED_CERTIFICATE, UNTRUSTED_CERTIFICATE, _UNKNOWN
   }

   public static final WarningType EXPIRED_CERTIFICATE = new WarningType("EXPIRED_CERTIFICATE");
   public static final WarningType NOT_YET_VALID_CERTIFICATE = new WarningType("NOT_YET_VALID_CERTIFICATE");
   public static final WarningType SELF_SIGNED_CERTIFICATE = new WarningType("SELF_SIGNED_CERTIFICATE");
   public static final WarningType UNTRUSTED_CERTIFICATE = new WarningType("UNTRUSTED_CERTIFICATE");

   private WarningType(String name) {
      super(name);
   }

   /** The constant of this name, or a new value for an unknown name. */
   @JsonCreator
   public static WarningType valueOf(String name) {
      for (WarningType known : new WarningType[] {EXPIRED_CERTIFICATE, NOT_YET_VALID_CERTIFICATE,
            SELF_SIGNED_CERTIFICATE, UNTRUSTED_CERTIFICATE}) {
         if (known.name().equals(name)) {
            return known;
         }
      }
      return new WarningType(name);
   }

   public Values getEnumValue() {
      for (Values value : Values.values()) {
         if (value.name().equals(name())) {
            return value;
         }
      }
      return Values._UNKNOWN;
   }
}
