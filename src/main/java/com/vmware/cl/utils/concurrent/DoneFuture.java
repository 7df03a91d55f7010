/*
 * A future that is born complete, so callers may wait on it and get null at once, with no
 * blocking.
 */
package com.vmware.cl.utils.concurrent;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that is already done, with a null result. Returned where there is no work to wait for.
 */
public class DoneFuture<T> implements Future<T> {

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      // Returns false, as a future that is already complete cannot be cancelled.
      return false;
   }

   @Override
   public boolean isCancelled() {
      return false;
   }

   @Override
   public boolean isDone() {
      return true;
   }

   @Override
   public T get() {
      return null;
   }

   @Override
   public T get(long timeout, TimeUnit unit) {
      // The timeout is ignored, since there is nothing to wait for.
      return null;
   }
}
