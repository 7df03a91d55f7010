/*
 * Adapts a context whose result type is Void to any result type. Invocation context, progress and
 * errors are forwarded unchanged, so code that produces a typed result can report to a caller that
 * expects only completion.
 */
package com.vmware.cl.vapi.impl;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.std.Progress;

public class AsyncContextWrapper<T> extends AsyncContext<T> {

   /**
    * Receiver of every forwarded call; it is set once in the constructor and never replaced.
    */
   private AsyncContext<Void> wrappedContext;

   public AsyncContextWrapper(AsyncContext<Void> wrappedContext) {
      this.wrappedContext = wrappedContext;
   }

   @Override
   public InvocationContext getInvocationContext() {
      return wrappedContext.getInvocationContext();
   }

   @Override
   public void updateProgress(Progress progress) {
      wrappedContext.updateProgress(progress);
   }

   // The result is discarded; the wrapped context only signals completion.
   @Override
   public void setResult(T result) {
      wrappedContext.setResult(null);
   }

   @Override
   public void setError(RuntimeException error) {
      wrappedContext.setError(error);
   }

}
