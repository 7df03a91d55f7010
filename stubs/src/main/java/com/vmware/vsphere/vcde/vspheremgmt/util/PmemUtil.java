// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.util type PmemUtil: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.util;

/**
 * Persistent-memory datastore helpers.
 */
public final class PmemUtil {
   private PmemUtil() {
   }

   /** Whether a datastore summary type names a persistent-memory datastore ("PMEM"). */
   public static boolean isPmemDatastoreType(String type) {
      return "PMEM".equalsIgnoreCase(type);
   }
}
