// Stand-in for the absent com.vmware.vsphere.vcde.activation type Activation: only the members this project calls.
package com.vmware.vsphere.vcde.activation;

/**
 * The activation (one client request and the work it starts) of the current thread: its
 * activation id and operation id.
 */
public final class Activation {
   private static final ThreadLocal<String[]> CURRENT = new ThreadLocal<>();

   private Activation() {
   }

   public static String getActivationId() {
      String[] ids = CURRENT.get();
      return ids == null ? null : ids[0];
   }

   public static String getOperationId() {
      String[] ids = CURRENT.get();
      return ids == null ? null : ids[1];
   }

   public static void set(String activationId, String operationId) {
      CURRENT.set(new String[] { activationId, operationId });
   }

   public static void clear() {
      CURRENT.remove();
   }
}
