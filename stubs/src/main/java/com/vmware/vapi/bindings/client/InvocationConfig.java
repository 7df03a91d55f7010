// Stand-in for the absent com.vmware.vapi.bindings.client type InvocationConfig: only the members this project calls.
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

/**
 * Per-call settings of a client call: the execution context it carries.
 */
public class InvocationConfig {
   private final ExecutionContext executionContext;

   public InvocationConfig(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }

   public ExecutionContext getExecutionContext() {
      return executionContext;
   }
}
