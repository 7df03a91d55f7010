// Stand-in for the absent com.vmware.vsphere.vcde.diagnostics.impl type DiagnosticsValueCollector: only the members this project calls.
package com.vmware.vsphere.vcde.diagnostics.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;

/**
 * Gives all current metrics as one JSON object.
 */
public final class DiagnosticsValueCollector {
   private static final DiagnosticsValueCollector INSTANCE = new DiagnosticsValueCollector();

   private final ObjectMapper mapper = new ObjectMapper();

   private DiagnosticsValueCollector() {
   }

   public static DiagnosticsValueCollector getInstance() {
      return INSTANCE;
   }

   /** {"COMPONENT[/opId]": {"metric": "value", ...}, ...} */
   public String getDiagnosticValuesAsJsonString() {
      try {
         return mapper.writeValueAsString(DiagnosticsLoggerFactory.getInstance().getAllMetrics());
      } catch (JsonProcessingException e) {
         throw new IllegalStateException(e);
      }
   }
}
