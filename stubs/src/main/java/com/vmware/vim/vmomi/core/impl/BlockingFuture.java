// Stand-in for the absent com.vmware.vim.vmomi.core.impl type BlockingFuture: only the members this project calls.
package com.vmware.vim.vmomi.core.impl;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vim.vmomi.core.Future;

/**
 * A callback of an asynchronous call that the caller can wait on; completing it twice throws
 * IllegalStateException.
 */
public class BlockingFuture<T> implements Future<T>, ListenableFuture<T> {
   private final SettableFuture<T> future = SettableFuture.create();

   @Override
   public void setResult(T result) {
      if (!future.set(result)) {
         throw new IllegalStateException("The future has already completed");
      }
   }

   @Override
   public void setError(Exception error) {
      if (!future.setException(error)) {
         throw new IllegalStateException("The future has already completed");
      }
   }

   @Override
   public void addListener(Runnable listener, Executor executor) {
      future.addListener(listener, executor);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      return future.cancel(mayInterruptIfRunning);
   }

   @Override
   public boolean isCancelled() {
      return future.isCancelled();
   }

   @Override
   public boolean isDone() {
      return future.isDone();
   }

   @Override
   public T get() throws InterruptedException, ExecutionException {
      return future.get();
   }

   @Override
   public T get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      return future.get(timeout, unit);
   }
}
