// Stand-in for the absent com.vmware.vsphere.vcde.diagnostics type DiagnosticsLoggerFactory: only the members this project calls.
package com.vmware.vsphere.vcde.diagnostics;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one metrics logger per component, or per component and operation id.
 */
public final class DiagnosticsLoggerFactory {
   private static final DiagnosticsLoggerFactory INSTANCE = new DiagnosticsLoggerFactory();

   private final Map<String, DiagnosticsLogger> loggers = new ConcurrentHashMap<>();

   private DiagnosticsLoggerFactory() {
   }

   public static DiagnosticsLoggerFactory getInstance() {
      return INSTANCE;
   }

   public DiagnosticsLogger getLogger(ComponentType component) {
      return loggers.computeIfAbsent(component.name(), k -> new DiagnosticsLogger());
   }

   public DiagnosticsLogger getLogger(ComponentType component, String opId) {
      return loggers.computeIfAbsent(component + "/" + opId, k -> new DiagnosticsLogger());
   }

   /** Drops the logger of one operation id. */
   public void clearLogger(ComponentType component, String opId) {
      loggers.remove(component + "/" + opId);
   }

   /** Drops every logger of the component, with or without operation id. */
   public void clearLogger(ComponentType component) {
      loggers.keySet().removeIf(
            key -> key.equals(component.name()) || key.startsWith(component + "/"));
   }

   /** The metrics of every logger, by "COMPONENT" or "COMPONENT/opId". */
   public Map<String, Map<String, String>> getAllMetrics() {
      Map<String, Map<String, String>> all = new TreeMap<>();
      for (Map.Entry<String, DiagnosticsLogger> entry : loggers.entrySet()) {
         all.put(entry.getKey(), entry.getValue().getMetrics());
      }
      return all;
   }
}
