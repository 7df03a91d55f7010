// Stand-in for the absent com.vmware.contentinternal.diagnostics type ClsDiagnosticServiceTypes: only the members this project calls.
package com.vmware.contentinternal.diagnostics;

import com.vmware.vapi.bindings.Structure;

/**
 * Types of the diagnostic service.
 */
public class ClsDiagnosticServiceTypes {
   /**
    * Outcome of a connectivity test.
    */
   public static class TestResult implements Structure {
      /**
       * No equals, hashCode or toString here, unlike generated vAPI structures, so equal-valued
       * results compare unequal.
       */
      private Boolean success;
      private String msg;
      private com.vmware.vapi.std.errors.Error error;

      public Boolean getSuccess() {
         return success;
      }

      public void setSuccess(Boolean success) {
         this.success = success;
      }

      public String getMsg() {
         return msg;
      }

      public void setMsg(String msg) {
         this.msg = msg;
      }

      public com.vmware.vapi.std.errors.Error getError() {
         return error;
      }

      public void setError(com.vmware.vapi.std.errors.Error error) {
         this.error = error;
      }
   }
}
