// Stand-in for the absent com.vmware.vsphere.vcde.diagnostics type DiagnosticTimer: only the members this project calls.
package com.vmware.vsphere.vcde.diagnostics;

/**
 * Measures the time from its creation to its close and samples it.
 */
public class DiagnosticTimer implements AutoCloseable {
   private final DiagnosticsLogger logger;
   private final String name;
   private final Unit unit;
   private final long start = System.nanoTime();

   DiagnosticTimer(DiagnosticsLogger logger, String name, Unit unit) {
      this.logger = logger;
      this.name = name;
      this.unit = unit;
   }

   @Override
   public void close() {
      logger.sample(name, unit, (System.nanoTime() - start) / 1000000L);
   }
}
