// Stand-in for the absent com.vmware.vim.vmomi.core.impl type BlockingFuture: only the members this project calls.
package com.vmware.vim.vmomi.core.impl;

import com.google.common.util.concurrent.AbstractFuture;
import com.vmware.vim.vmomi.core.Future;

/**
 * A callback of an asynchronous call that the caller can wait on (a Guava ListenableFuture);
 * completing it twice throws IllegalStateException.
 */
public class BlockingFuture<T> extends AbstractFuture<T> implements Future<T> {

   @Override
   public void setResult(T result) {
      if (!set(result)) {
         throw new IllegalStateException("The future has already completed");
      }
   }

   @Override
   public void setError(Exception error) {
      if (!setException(error)) {
         throw new IllegalStateException("The future has already completed");
      }
   }
}
