// Stand-in for the absent com.vmware.vsphere.vcde.diagnostics type DiagnosticsLogger: only the members this project calls.
package com.vmware.vsphere.vcde.diagnostics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named metrics kept in memory: counters that add up and samples that keep their last value.
 */
public class DiagnosticsLogger {
   private final Map<String, Long> values = new ConcurrentHashMap<>();

   public void increment(String name, Unit unit) {
      increment(name, unit, 1);
   }

   public void increment(String name, Unit unit, long amount) {
      values.merge(name, amount, Long::sum);
   }

   public void sample(String name, Unit unit, long value) {
      values.put(name, value);
   }

   /** A timer whose close samples the milliseconds since this call under the name. */
   public DiagnosticTimer rateSampleTimer(String name, Unit unit) {
      return new DiagnosticTimer(this, name, unit);
   }

   /** The current values as text, sorted by name. */
   public Map<String, String> getMetrics() {
      Map<String, String> metrics = new TreeMap<>();
      for (Map.Entry<String, Long> entry : values.entrySet()) {
         metrics.put(entry.getKey(), String.valueOf(entry.getValue()));
      }
      return metrics;
   }
}
