// Stand-in for the absent com.vmware.vapi.bindings.server type CompletableAsyncContext: only the members this project calls.
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.std.Progress;

import java.util.concurrent.CompletableFuture;

/**
 * The context of one call in this process: setResult or setError completes its outcome exactly
 * once; a second completion throws IllegalStateException.
 */
public class CompletableAsyncContext<T> extends AsyncContext<T> {
   private final CompletableFuture<T> outcome = new CompletableFuture<>();
   private final InvocationContext invocationContext;

   public CompletableAsyncContext(InvocationContext invocationContext) {
      this.invocationContext = invocationContext;
   }

   /** Completes with the result or fails with the error of the call. */
   public CompletableFuture<T> outcome() {
      return outcome;
   }

   @Override
   public InvocationContext getInvocationContext() {
      return invocationContext;
   }

   @Override
   public void updateProgress(Progress progress) {
      // The caller learns only the outcome.
   }

   @Override
   public void setResult(T result) {
      if (!outcome.complete(result)) {
         throw new IllegalStateException("The call has already completed");
      }
   }

   @Override
   public void setError(RuntimeException error) {
      if (!outcome.completeExceptionally(error)) {
         throw new IllegalStateException("The call has already completed");
      }
   }
}
