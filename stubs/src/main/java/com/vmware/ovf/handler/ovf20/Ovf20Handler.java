// Stand-in for the absent com.vmware.ovf.handler.ovf20 type Ovf20Handler: only the members this project calls.
package com.vmware.ovf.handler.ovf20;

import com.vmware.ovf.Ovf;
import com.vmware.ovf.handler.OvfSectionHandler;
import com.vmware.ovf.handler.ovf11.DeploymentOptionSectionElement;
import com.vmware.ovf.handler.ovf11.NetworkSectionElement;
import com.vmware.ovf.handler.ovf11.OperatingSystemSectionElement;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;

import java.util.Arrays;
import java.util.List;

/** Handlers of the same sections in the OVF 2.x namespace. */
public final class Ovf20Handler {

   private Ovf20Handler() {
   }

   public static List<OvfSectionHandler> getHandlers() {
      String ns = Ovf.Ovf2.getInstance().getNamespace();
      return Arrays.asList(
            new OvfSectionHandler(ns, "VirtualHardwareSection", VirtualHardwareSectionElement::new),
            new OvfSectionHandler(ns, "NetworkSection", NetworkSectionElement::new),
            new OvfSectionHandler(ns, "OperatingSystemSection", OperatingSystemSectionElement::new),
            new OvfSectionHandler(ns, "DeploymentOptionSection", DeploymentOptionSectionElement::new));
   }
}
