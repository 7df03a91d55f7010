// Stand-in for the absent com.vmware.cis.cm.common.endpoint type HealthStatusServlet: only the members this project calls.
package com.vmware.cis.cm.common.endpoint;

import com.vmware.vapi.bindings.Structure;

/**
 * Holds the health status type of the health endpoint.
 */
public class HealthStatusServlet {
   /**
    * Health of a service or component.
    */
   public static class StatusInfo implements Structure {
      private String status;

      public String getStatus() {
         return status;
      }

      public void setStatus(String status) {
         this.status = status;
      }
   }
}
