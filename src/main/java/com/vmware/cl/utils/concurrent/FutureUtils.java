package com.vmware.cl.utils.concurrent;

import com.vmware.vapi.std.errors.InternalServerError;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FutureUtils {
   private static final Logger logger = LoggerFactory
         .getLogger(FutureUtils.class);

   /**
    * Returns result of already completed future.
    *
    * @throws com.vmware.vapi.std.errors.Error
    *             Error that was a cause of future failure.
    * @throws RuntimeException
    *             Unexpected runtime exception that was a cause of future
    *             failure.
    * @throws NullPointerException
    *             In case of null future.
    * @throws AssertionError
    *             In case when future isn't completed yet.
    */
   public static <T> T checkCompletedFuture(Future<T> future,
         String errorMessage, Object... params) {
      if (future == null) {
         throw new NullPointerException("future");
      } else if (!future.isDone()) {
         throw new AssertionError(
               "Expected completed future, but received future which is still in progress");
      }
      try {
         // isDone was checked above, so get() returns without blocking.
         return future.get();
      } catch (InterruptedException e) {
         logger.error(errorMessage, params, e);
         // Restores the interrupt flag that was cleared when the exception was thrown, so callers
         // further up still see the interruption.
         Thread.currentThread().interrupt();
         throw new InternalServerError();
      } catch (ExecutionException e) {
         // Logs the cause rather than the wrapper, so the trace shows the task's own failure.
         logger.error(errorMessage, params, e.getCause());
         throw convertExecutionException(e);
      }
   }

   public static Future<Void> getCombinedFuture(
         Collection<Future<?>> componentFutures) {
      return new CombinedFuture(componentFutures);
   }

   private static RuntimeException convertExecutionException(
         ExecutionException e) {
      Throwable cause = e.getCause();

      // vAPI errors are rethrown unchanged. Any other cause, including a null one, is wrapped in a
      // RuntimeException.
      if (cause != null && cause instanceof com.vmware.vapi.std.errors.Error) {
         return (com.vmware.vapi.std.errors.Error) cause;
      } else {
         return new RuntimeException(cause);
      }
   }
}
