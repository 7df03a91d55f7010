/*
 * Presents several futures as one that finishes with no result. Each call walks the components in
 * the order they were given. Cancelling reaches every component, done means all are done, and get
 * waits on each in turn, so the first failure in that order is the one rethrown. The component
 * list is fixed when the object is built.
 */
package com.vmware.cl.utils.concurrent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future over several component futures: done when all of them are done, and failed with the
 * failure of the first component (in the given order) that failed.
 */
class CombinedFuture implements Future<Void> {
   private final List<Future<?>> components;

   CombinedFuture(Collection<Future<?>> components) {
      // A copy, so later changes to the caller's collection do not change what this future waits
      // on, and the iteration order is kept.
      this.components = new ArrayList<>(components);
   }

   @Override
   public boolean cancel(boolean mayInterruptIfRunning) {
      boolean canceled = false;
      for (Future<?> component : components) {
         // The non-short-circuit |= makes every component receive cancel even after one returns
         // true; the result is true if any one was cancelled.
         canceled |= component.cancel(mayInterruptIfRunning);
      }
      return canceled;
   }

   @Override
   public boolean isCancelled() {
      for (Future<?> component : components) {
         // One cancelled component is enough, so this can be true while the others finished
         // normally.
         if (component.isCancelled()) {
            return true;
         }
      }
      return false;
   }

   @Override
   public boolean isDone() {
      for (Future<?> component : components) {
         if (!component.isDone()) {
            return false;
         }
      }
      return true;
   }

   @Override
   public Void get() throws InterruptedException, ExecutionException {
      for (Future<?> component : components) {
         // A failure stops the loop at once, so components later in the list are not waited on
         // before the ExecutionException leaves.
         component.get();
      }
      return null;
   }

   @Override
   public Void get(long timeout, TimeUnit unit)
         throws InterruptedException, ExecutionException, TimeoutException {
      // All components share one deadline. With a 10 s timeout and a first component that takes 7
      // s, the second gets about 3 s; once the deadline is past, max(0, ...) passes 0, so each
      // later component must already be done or a TimeoutException is thrown.
      long deadline = System.nanoTime() + unit.toNanos(timeout);
      for (Future<?> component : components) {
         component.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
      }
      return null;
   }
}
