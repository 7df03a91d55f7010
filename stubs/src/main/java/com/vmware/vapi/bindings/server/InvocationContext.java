// Stand-in for the absent com.vmware.vapi.bindings.server type InvocationContext: only the members this project calls.
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.core.ExecutionContext;

/**
 * What a provider learns of the call it serves.
 */
public class InvocationContext {
   private final ExecutionContext executionContext;

   public InvocationContext(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }

   public ExecutionContext getExecutionContext() {
      return executionContext;
   }
}
