// Stand-in for the absent com.vmware.contentinternal.diagnostics.model type ApiCallDiagnostics: only the members this project calls.
package com.vmware.contentinternal.diagnostics.model;

import java.util.Map;

import com.vmware.vapi.bindings.Structure;

/**
 * Counters recorded for one API call.
 */
public class ApiCallDiagnostics implements Structure {
   /**
    * Unlike generated vAPI structures, this stub lacks equals, hashCode and toString; equality is
    * identity.
    */
   private String opId;
   private String apiName;
   private Map<String, String> componentCounters;

   public String getOpId() {
      return opId;
   }

   public void setOpId(String opId) {
      this.opId = opId;
   }

   public String getApiName() {
      return apiName;
   }

   public void setApiName(String apiName) {
      this.apiName = apiName;
   }

   public Map<String, String> getComponentCounters() {
      return componentCounters;
   }

   public void setComponentCounters(Map<String, String> componentCounters) {
      this.componentCounters = componentCounters;
   }
}
