// Stand-in for the absent com.vmware.vcloud.activity.toolkit.simple type SimpleActivity: only the members this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

import java.net.URI;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Uninterruptibles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job run by the activity executor as a chain of phases: {@link #phaseBegin()} first, then
 * each phase names the next one, until {@code finish(..)} or a throw ends it.
 */
public abstract class SimpleActivity<T> {
   private static final Logger logger = LoggerFactory.getLogger(SimpleActivity.class);

   private final String handle;
   private final String entityId;
   private final Map<String, Future<?>> futures = new LinkedHashMap<>();
   private final Set<String> consumed = new HashSet<>();
   volatile ThrottleInfo throttleInfo;
   volatile boolean canceled;
   volatile Throwable error;

   public SimpleActivity() {
      this((String) null, (String) null);
   }

   public SimpleActivity(URI handle, URI entityId) {
      this(handle == null ? null : handle.toString(),
            entityId == null ? null : entityId.toString());
   }

   public SimpleActivity(URI handle, String entityId) {
      this(handle == null ? null : handle.toString(), entityId);
   }

   public SimpleActivity(String handle, String entityId) {
      this.handle = handle;
      this.entityId = entityId;
   }

   public abstract Phase phaseBegin();

   /** Runs after every outcome; the default keeps the outcome. */
   public Phase phaseFinally() {
      return new Phase(null, null, true);
   }

   /** Runs after a failure other than a cancellation; the default does nothing. */
   public Phase phaseFailureCleanup() {
      return new Phase(null, null, true);
   }

   /** Runs after a CancellationException; the default does nothing. */
   public Phase phaseCancellationCleanup() {
      return new Phase(null, null, true);
   }

   /** Handles a throwable of a phase annotated with its type; the default fails with it. */
   public Phase phaseException(Throwable thrown, Phase phase) {
      return finish(thrown);
   }

   public Phase finish() {
      return new Phase(null, null, false);
   }

   public Phase finish(T result) {
      return new Phase(result, null, false);
   }

   public Phase finish(Throwable error) {
      return new Phase(null, error, false);
   }

   /** Logs the message and fails with the cause of the given exception. */
   public Phase finishExecutionException(ExecutionException e, String msg, Object... args) {
      logger.error(msg, args);
      return finish(e.getCause() != null ? e.getCause() : e);
   }

   /** Registers (or replaces) a future; the next phase starts once all of them are done. */
   public void registerFuture(String key, Future<?> future) {
      synchronized (futures) {
         futures.put(key, future);
         consumed.remove(key);
      }
   }

   @SuppressWarnings("unchecked")
   public <R> R getFutureResult(String key) throws ExecutionException {
      return (R) Uninterruptibles.getUninterruptibly(consume(key));
   }

   @SuppressWarnings("unchecked")
   public <R> R getUncheckedFutureResult(String key) {
      return (R) Futures.getUnchecked(consume(key));
   }

   /** Keys of the registered futures that are done and whose result has not been read. */
   public Set<String> getCompletedFutures() {
      Set<String> done = new LinkedHashSet<>();
      synchronized (futures) {
         for (Map.Entry<String, Future<?>> entry : futures.entrySet()) {
            if (entry.getValue().isDone() && !consumed.contains(entry.getKey())) {
               done.add(entry.getKey());
            }
         }
      }
      return done;
   }

   private Future<?> consume(String key) {
      synchronized (futures) {
         Future<?> future = futures.get(key);
         if (future == null) {
            throw new IllegalStateException("No future is registered under key " + key);
         }
         consumed.add(key);
         return future;
      }
   }

   /** One registered future that is not done yet, or null. */
   Future<?> pendingFuture() {
      synchronized (futures) {
         for (Future<?> future : futures.values()) {
            if (!future.isDone()) {
               return future;
            }
         }
      }
      return null;
   }

   public String getHandle() {
      return handle;
   }

   public URI getHandleAsUri() {
      return handle == null ? null : URI.create(handle);
   }

   public String getEntityId() {
      return entityId;
   }

   public URI getEntityIdAsUri() {
      return entityId == null ? null : URI.create(entityId);
   }

   public boolean isCancelable() {
      return false;
   }

   public boolean isCanceled() {
      return canceled;
   }

   /** The recorded error of the activity (null on success or while it runs without one). */
   public Throwable getError() {
      return error;
   }

   protected void setProgress(int pct) {
      logger.debug("Activity {} progress {}%", handle, pct);
   }

   /** Activities are never persisted, so none is restored. */
   public boolean getIsRestored() {
      return false;
   }

   /**
    * State of the task hook (e.g. the task's object reference); this executor creates no outside
    * tasks, so there is none.
    */
   public Object getHookState(String key) {
      return null;
   }

   public void setThrottleInfo(ThrottleInfo throttleInfo) {
      this.throttleInfo = throttleInfo;
   }

   /**
    * At most {@code max} activities carrying a throttle of this name run at once (none if max is
    * 0 or less).
    */
   public static class ThrottleInfo {
      final String name;
      final int max;

      public ThrottleInfo(String name, int max) {
         this.name = name;
         this.max = max;
      }

      @Override
      public String toString() {
         return name + "(max " + max + ")";
      }
   }
}
