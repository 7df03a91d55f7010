// Stand-in for the absent com.vmware.vcloud.activity.toolkit.simple type SimpleActivityExecutorImpl: only the members this project calls.
package com.vmware.vcloud.activity.toolkit.simple;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import com.google.common.util.concurrent.ExecutionError;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcloud.activity.PhaseExceptions;
import com.vmware.vcloud.activity.toolkit.annotation.ExclusiveActivityPhase;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.task.impl.TaskSimpleActivityHook;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.activation.Activation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The activity executor. Each submitted activity is autowired from the application context,
 * validated, then run phase by phase on an elastic pool of daemon threads, with the submitter's
 * activation, user and root task installed around every call into it. Between two phases no
 * thread is held: the next phase starts once all registered futures are done and its delay has
 * passed. After the outcome the cleanup chain (failure or cancellation) and the finally chain
 * run, then the audit hook, then the future completes with the result or the activity's own
 * error.
 */
public class SimpleActivityExecutorImpl
      implements SimpleActivityExecutor, ApplicationContextAware, DisposableBean {
   private static final Logger logger = LoggerFactory.getLogger(SimpleActivityExecutorImpl.class);
   private static final long POLL_MS = 100;
   private static final int MAIN = 0;
   private static final int CLEANUP = 1;
   private static final int FINALLY = 2;
   /** The run whose code the current thread executes (parent of what it submits). */
   private static final ThreadLocal<Run> CURRENT = new ThreadLocal<>();

   private final ExecutorService pool = Executors.newCachedThreadPool(
         new ThreadFactoryBuilder().setNameFormat("activity-%d").setDaemon(true).build());
   private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
         new ThreadFactoryBuilder().setNameFormat("activity-timer-%d").setDaemon(true).build());
   private final Set<Run> runs = ConcurrentHashMap.newKeySet();
   private final Map<String, Throttle> throttles = new ConcurrentHashMap<>();
   private final Map<String, ReentrantLock> entityLocks = new ConcurrentHashMap<>();
   private volatile ApplicationContext context;

   public SimpleActivityExecutorImpl() {
   }

   @Override
   public void setApplicationContext(ApplicationContext context) throws BeansException {
      this.context = context;
   }

   @Override
   public void destroy() {
      pool.shutdownNow();
      timer.shutdownNow();
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T> ListenableFuture<T> submit(SimpleActivity<T> activity) {
      Run run = new Run((SimpleActivity<Object>) (SimpleActivity<?>) activity);
      runs.add(run);
      if (run.parent != null) {
         run.parent.children.add(run);
      }
      SimpleActivity.ThrottleInfo throttleInfo = activity.throttleInfo;
      if (throttleInfo != null && throttleInfo.max > 0) {
         run.throttle = throttles.computeIfAbsent(throttleInfo.name, k -> new Throttle());
         if (!run.throttle.enter(run, throttleInfo.max)) {
            logger.debug("Activity {} waits for throttle {}", run, throttleInfo);
            return (ListenableFuture<T>) (ListenableFuture<?>) run.future;
         }
      }
      run.dispatch(run::start);
      return (ListenableFuture<T>) (ListenableFuture<?>) run.future;
   }

   @Override
   public void requestCancel(URI handle) {
      for (Run run : runs) {
         if (String.valueOf(handle).equals(run.activity.getHandle())) {
            cancel(run);
         }
      }
   }

   @Override
   public void requestCancelActivation(String activationId) {
      for (Run run : runs) {
         if (activationId != null && activationId.equals(run.activationId)) {
            cancel(run);
         }
      }
   }

   private void cancel(Run run) {
      if (run.done) {
         return;
      }
      boolean cancelable;
      try {
         cancelable = run.activity.isCancelable();
      } catch (RuntimeException e) {
         cancelable = false;
      }
      if (cancelable) {
         run.activity.canceled = true;
      }
      logger.info("Cancel requested for activity {}: {}", run,
            cancelable ? "accepted" : "not cancelable");
      if (run.activity.getClass().isAnnotationPresent(PropagateCancelation.class)) {
         for (Run child : run.children) {
            cancel(child);
         }
      }
   }

   private static Phase phase(String name) {
      try {
         return new Phase(SimpleActivity.class.getMethod(name), null);
      } catch (NoSuchMethodException e) {
         throw new IllegalStateException(e);
      }
   }

   /** The method that runs for the given one on an object of the given class. */
   private static Method override(Class<?> type, Method method) {
      for (Class<?> k = type; k != null && k != method.getDeclaringClass(); k = k.getSuperclass()) {
         try {
            return k.getDeclaredMethod(method.getName(), method.getParameterTypes());
         } catch (NoSuchMethodException e) {
            // Look in the superclass.
         }
      }
      return method;
   }

   private static Throwable unwrap(Throwable t) {
      while (t.getCause() != null && (t instanceof InvocationTargetException
            || t instanceof UndeclaredThrowableException || t instanceof ExecutionException
            || t instanceof UncheckedExecutionException || t instanceof ExecutionError)) {
         t = t.getCause();
      }
      return t;
   }

   /** At most max runs of one throttle name at once; the others wait in order. */
   private static final class Throttle {
      private final Deque<Run> waiting = new ArrayDeque<>();
      private int running;

      synchronized boolean enter(Run run, int max) {
         if (running < max) {
            running++;
            return true;
         }
         waiting.add(run);
         return false;
      }

      synchronized Run leave() {
         Run next = waiting.poll();
         if (next == null) {
            running--;
         }
         return next;
      }
   }

   /** One execution of an activity. */
   private final class Run {
      final SimpleActivity<Object> activity;
      final SettableFuture<Object> future = SettableFuture.create();
      final String activationId = Activation.getActivationId();
      final String operationId = Activation.getOperationId();
      final String username = SecurityContextHolder.getUsername();
      final List<String> groupNames = SecurityContextHolder.getGroupNames();
      final String rootTask;
      final Run parent = CURRENT.get();
      final Set<Run> children = ConcurrentHashMap.newKeySet();
      Throttle throttle;
      int stage = MAIN;
      boolean failed;
      Object result;
      volatile boolean done;

      Run(SimpleActivity<Object> activity) {
         this.activity = activity;
         String root = TaskSimpleActivityHook.getRootTask();
         rootTask = root == null && activity instanceof SimpleTaskActivity
               ? activity.getHandle() : root;
      }

      /** Installs the submitter's context on this thread. */
      void enter() {
         Activation.set(activationId, operationId);
         SecurityContextHolder.set(username, groupNames);
         TaskSimpleActivityHook.setRootTask(rootTask);
         CURRENT.set(this);
      }

      void exit() {
         Activation.clear();
         SecurityContextHolder.clear();
         TaskSimpleActivityHook.clearRootTask();
         CURRENT.remove();
      }

      void start() {
         logger.debug("Starting activity {}", this);
         Throwable failure = null;
         enter();
         try {
            ApplicationContext ctx = context;
            if (ctx != null) {
               ctx.getAutowireCapableBeanFactory().autowireBean(activity);
            }
            if (activity instanceof SimpleActivityValidator) {
               ((SimpleActivityValidator) activity).validate();
            }
            if (activity instanceof SimpleTaskActivity) {
               SimpleTaskActivity<?> task = (SimpleTaskActivity<?>) activity;
               task.initTarget();
               task.initTargetName();
               logger.debug("Task {} of type {} on {} ({}), root task {}", this,
                     task.getTaskType(), task.getTargetName(), task.getTarget(), rootTask);
            }
         } catch (Throwable t) {
            failure = unwrap(t);
         } finally {
            exit();
         }
         if (failure != null) {
            record(null, failure);
            complete();
         } else {
            step(phase("phaseBegin"));
         }
      }

      /** Runs one phase, then goes on to the next one or to the end of the current chain. */
      void step(Phase phase) {
         logger.trace("Activity {}: {}", this, phase);
         Phase next = null;
         Throwable thrown = null;
         enter();
         try {
            next = call(phase);
            if (next == null) {
               throw new IllegalStateException(phase + " returned no phase");
            }
         } catch (Throwable t) {
            thrown = unwrap(t);
            if (stage == MAIN && handles(phase, thrown)) {
               try {
                  Phase handled = activity.phaseException(thrown, phase);
                  if (handled != null) {
                     next = handled;
                     thrown = null;
                  }
               } catch (Throwable t2) {
                  thrown = unwrap(t2);
               }
            }
         } finally {
            exit();
         }
         if (thrown != null) {
            ended(null, thrown, false);
         } else if (next.isTerminal()) {
            ended(next.result, next.error, next.keep);
         } else {
            poll(next, System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(next.delayMs));
         }
      }

      private Phase call(final Phase phase) throws Throwable {
         Method method = override(activity.getClass(), phase.method);
         ReentrantLock lock = null;
         if (method.isAnnotationPresent(ExclusiveActivityPhase.class)
               && activity.getEntityId() != null) {
            lock = entityLocks.computeIfAbsent(activity.getEntityId(), k -> new ReentrantLock());
            lock.lock();
         }
         try {
            TransactionTemplate transaction = method.isAnnotationPresent(Transactional.class)
                  ? transactionTemplate() : null;
            if (transaction == null) {
               return invoke(phase);
            }
            final Throwable[] failure = new Throwable[1];
            Phase next = transaction.execute(new TransactionCallback<Phase>() {
               @Override
               public Phase doInTransaction(TransactionStatus status) {
                  try {
                     return invoke(phase);
                  } catch (Throwable t) {
                     failure[0] = t;
                     status.setRollbackOnly();
                     return null;
                  }
               }
            });
            if (failure[0] != null) {
               throw failure[0];
            }
            return next;
         } finally {
            if (lock != null) {
               lock.unlock();
            }
         }
      }

      private Phase invoke(Phase phase) throws Exception {
         phase.method.setAccessible(true);
         return (Phase) phase.method.invoke(activity, phase.args);
      }

      private TransactionTemplate transactionTemplate() {
         ApplicationContext ctx = context;
         String[] names = ctx == null ? new String[0]
               : ctx.getBeanNamesForType(PlatformTransactionManager.class);
         return names.length == 1
               ? new TransactionTemplate(ctx.getBean(names[0], PlatformTransactionManager.class))
               : null;
      }

      private boolean handles(Phase phase, Throwable thrown) {
         PhaseExceptions types =
               override(activity.getClass(), phase.method).getAnnotation(PhaseExceptions.class);
         if (types != null) {
            for (Class<? extends Throwable> type : types.value()) {
               if (type.isInstance(thrown)) {
                  return true;
               }
            }
         }
         return false;
      }

      /** Waits (holding no thread) for the registered futures and the delay, then runs next. */
      void poll(final Phase next, final long readyAt) {
         Runnable again = () -> poll(next, readyAt);
         try {
            Future<?> pending = activity.pendingFuture();
            if (pending instanceof ListenableFuture) {
               ((ListenableFuture<?>) pending).addListener(again, MoreExecutors.directExecutor());
            } else if (pending != null) {
               timer.schedule(again, POLL_MS, TimeUnit.MILLISECONDS);
            } else {
               long wait = readyAt - System.nanoTime();
               Runnable go = () -> dispatch(() -> step(next));
               if (wait > 0) {
                  timer.schedule(go, wait, TimeUnit.NANOSECONDS);
               } else {
                  go.run();
               }
            }
         } catch (RejectedExecutionException e) {
            abandon(e);
         }
      }

      void dispatch(Runnable task) {
         try {
            pool.execute(task);
         } catch (RejectedExecutionException e) {
            abandon(e);
         }
      }

      /** The executor has shut down: the activity ends with that error. */
      private void abandon(RejectedExecutionException e) {
         if (!done) {
            logger.warn("Activity {} stopped: the executor has shut down", this);
            record(null, e);
            complete();
         }
      }

      /** A chain has ended: go on to the next chain, or complete. */
      private void ended(Object endResult, Throwable endError, boolean keep) {
         if (stage == MAIN) {
            record(endResult, keep ? null : endError);
            Throwable error = activity.error;
            if (error == null) {
               stage = FINALLY;
               step(phase("phaseFinally"));
            } else {
               stage = CLEANUP;
               step(phase(error instanceof CancellationException
                     ? "phaseCancellationCleanup" : "phaseFailureCleanup"));
            }
            return;
         }
         if (endError != null && !keep) {
            if (failed) {
               logger.warn("Activity {}: error after failure ignored", this, endError);
            } else {
               record(null, endError);
            }
         }
         if (stage == CLEANUP) {
            stage = FINALLY;
            step(phase("phaseFinally"));
         } else {
            complete();
         }
      }

      private void record(Object outcome, Throwable error) {
         failed = error != null;
         result = failed ? null : outcome;
         activity.error = error;
      }

      @SuppressWarnings({ "unchecked", "rawtypes" })
      private void complete() {
         done = true;
         runs.remove(this);
         if (parent != null) {
            parent.children.remove(this);
         }
         if (throttle != null) {
            Run next = throttle.leave();
            if (next != null) {
               next.dispatch(next::start);
            }
         }
         Throwable error = activity.error;
         if (activity instanceof AuditableSimpleActivity) {
            enter();
            try {
               if (error == null) {
                  ((AuditableSimpleActivity) activity).postSuccessAuditEvent(result);
               } else {
                  ((AuditableSimpleActivity) activity)
                        .postFailureAuditEvent(new ExecutionException(error));
               }
            } catch (Throwable t) {
               logger.warn("Audit hook of activity {} failed", this, t);
            } finally {
               exit();
            }
         }
         if (error == null) {
            logger.debug("Activity {} succeeded", this);
            future.set(result);
         } else {
            logger.debug("Activity {} failed", this, error);
            future.setException(error);
         }
      }

      @Override
      public String toString() {
         return activity.getClass().getSimpleName() + "[" + activity.getHandle() + "]";
      }
   }
}
