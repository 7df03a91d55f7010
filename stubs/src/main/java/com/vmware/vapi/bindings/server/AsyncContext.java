// Stand-in for the absent com.vmware.vapi.bindings.server type AsyncContext: only the members this project calls.
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.std.Progress;

/**
 * Completes one provider call: setResult or setError, exactly once (a second completion throws
 * IllegalStateException).
 */
public abstract class AsyncContext<T> {
   public abstract InvocationContext getInvocationContext();

   public abstract void updateProgress(Progress progress);

   public abstract void setResult(T result);

   public abstract void setError(RuntimeException error);
}
