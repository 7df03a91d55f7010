// Stand-in for the absent com.vmware.ovf.hardware type HardwareCommons: only the members this project calls.
package com.vmware.ovf.hardware;

/** Checks for optional hardware values (null when the descriptor does not set them). */
public final class HardwareCommons {

   private HardwareCommons() {
   }

   public static boolean isOptionalIntegerSet(Long value) {
      return value != null;
   }

   public static boolean isOptionalBooleanSet(Boolean value) {
      return value != null;
   }
}
