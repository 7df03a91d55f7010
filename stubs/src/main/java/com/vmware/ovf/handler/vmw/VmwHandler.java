// Stand-in for the absent com.vmware.ovf.handler.vmw type VmwHandler: only the members this project calls.
package com.vmware.ovf.handler.vmw;

import com.vmware.ovf.handler.OvfSectionHandler;

import java.util.Arrays;
import java.util.List;

/** Handlers of the vendor storage sections (matched by name in any namespace). */
public final class VmwHandler {

   private VmwHandler() {
   }

   public static List<OvfSectionHandler> getHandlers() {
      return Arrays.asList(
            new OvfSectionHandler(null, "StorageGroupSection", StorageGroupSectionElement::new),
            new OvfSectionHandler(null, "StorageSection", StorageSectionElement::new));
   }
}
