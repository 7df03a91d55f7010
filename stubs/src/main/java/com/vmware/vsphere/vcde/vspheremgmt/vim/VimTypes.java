// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.vim type VimTypes: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.vim;

/**
 * Managed-object type names.
 */
public final class VimTypes {
   public static final String FOLDER = "Folder";
   public static final String NETWORK = "Network";

   private VimTypes() {
   }
}
