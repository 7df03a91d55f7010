// Stand-in for the absent com.vmware.ovf.hardware.convert type HardwareConverterResult: only the members this project calls.
package com.vmware.ovf.hardware.convert;

import com.vmware.ovf.OvfIssue;
import com.vmware.ovf.hardware.model.Hardware;

import java.util.Collection;

/** The converted hardware (null when there are errors) and the errors found. */
public class HardwareConverterResult {
   private final Hardware hardware;
   private final Collection<OvfIssue> errors;

   public HardwareConverterResult(Hardware hardware, Collection<OvfIssue> errors) {
      this.hardware = hardware;
      this.errors = errors;
   }

   public Hardware getHardware() {
      return hardware;
   }

   public Collection<OvfIssue> getErrors() {
      return errors;
   }
}
