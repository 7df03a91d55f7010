// Stand-in for the absent com.vmware.ovf.hardware.convert type HardwareConverterInput: only the members this project calls.
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.OvfException;
import com.vmware.ovf.handler.ovf11.VirtualHardwareSectionElement;
import com.vmware.ovf.ost.VirtualSystemElement;

/** A virtual system's hardware section and the deployment configuration to convert it for. */
public class HardwareConverterInput {
   private final VirtualSystemElement virtualSystem;
   private final VirtualHardwareSectionElement hardwareSection;
   private final String configuration;

   public HardwareConverterInput(VirtualSystemElement virtualSystem, VirtualHardwareSectionElement hardwareSection,
                                 String configuration) throws OvfException {
      if (virtualSystem == null || hardwareSection == null) {
         throw new OvfException("The virtual system has no VirtualHardwareSection");
      }
      this.virtualSystem = virtualSystem;
      this.hardwareSection = hardwareSection;
      this.configuration = configuration == null ? "" : configuration;
   }

   public VirtualSystemElement getVirtualSystem() {
      return virtualSystem;
   }

   public VirtualHardwareSectionElement getHardwareSection() {
      return hardwareSection;
   }

   public String getConfiguration() {
      return configuration;
   }
}
