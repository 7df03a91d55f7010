// Stand-in for the absent com.vmware.ovf.handler.ovf11 type Ovf11Handler: only the members this project calls.
package com.vmware.ovf.handler.ovf11;

import com.vmware.ovf.Ovf;
import com.vmware.ovf.handler.OvfSectionHandler;

import java.util.Arrays;
import java.util.List;

/** Handlers of the OVF 1.x sections this project reads. */
public final class Ovf11Handler {

   private Ovf11Handler() {
   }

   public static List<OvfSectionHandler> getHandlers() {
      String ns = Ovf.Ovf1.getInstance().getNamespace();
      return Arrays.asList(
            new OvfSectionHandler(ns, "VirtualHardwareSection", VirtualHardwareSectionElement::new),
            new OvfSectionHandler(ns, "NetworkSection", NetworkSectionElement::new),
            new OvfSectionHandler(ns, "OperatingSystemSection", OperatingSystemSectionElement::new),
            new OvfSectionHandler(ns, "DeploymentOptionSection", DeploymentOptionSectionElement::new));
   }
}
