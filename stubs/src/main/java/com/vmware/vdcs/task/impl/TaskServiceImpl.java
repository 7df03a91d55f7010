// Stand-in for the absent com.vmware.vdcs.task.impl type TaskServiceImpl: only the members this project calls.
package com.vmware.vdcs.task.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vdcs.activation.CancelationHandler;
import com.vmware.vdcs.task.TaskService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps tasks in memory; every call takes effect at once and returns a completed future. Ended
 * tasks are forgotten an hour after they end. No task objects exist on a server here, so a task
 * has no object reference (queueTask gives null).
 */
public class TaskServiceImpl implements TaskService {
   private static final Logger logger = LoggerFactory.getLogger(TaskServiceImpl.class);
   private static final long KEEP_ENDED_MS = TimeUnit.HOURS.toMillis(1);

   private enum State { QUEUED, RUNNING, SUCCEEDED, FAILED, CANCELED }

   private final Map<String, Task> tasks = new ConcurrentHashMap<>();

   @Override
   public ListenableFuture<ManagedObjectReference> queueTask(String taskId, String taskType,
         String userId, ManagedObjectReference target, String targetName, boolean cancelable,
         boolean visible) {
      forgetEndedTasks();
      Task task = new Task(taskType, userId, targetName);
      if (tasks.putIfAbsent(taskId, task) != null) {
         return Futures.immediateFailedFuture(
               new IllegalStateException("Task " + taskId + " already exists"));
      }
      logger.info("Task {} queued: {} on {} for user {}", taskId, taskType, targetName, userId);
      return Futures.immediateFuture(null);
   }

   @Override
   public void addCancelHandler(String taskId, CancelationHandler handler) {
      Task task = tasks.get(taskId);
      if (task != null) {
         task.cancelHandler = handler;
      }
   }

   @Override
   public ListenableFuture<Void> startTask(String taskId) {
      return update(taskId, State.RUNNING, null, null);
   }

   @Override
   public ListenableFuture<Void> setProgress(String taskId, int progress) {
      return update(taskId, null, progress, null);
   }

   @Override
   public ListenableFuture<Void> cancelTask(String taskId) {
      return update(taskId, State.CANCELED, null, null);
   }

   @Override
   public ListenableFuture<Void> failTask(String taskId, Throwable error) {
      return update(taskId, State.FAILED, null, error);
   }

   @Override
   public ListenableFuture<?> completeTask(String taskId, Object result) {
      return update(taskId, State.SUCCEEDED, 100, null);
   }

   private ListenableFuture<Void> update(String taskId, State state, Integer progress,
         Throwable error) {
      Task task = tasks.get(taskId);
      if (task == null) {
         return Futures.immediateFailedFuture(
               new IllegalArgumentException("Task " + taskId + " does not exist"));
      }
      synchronized (task) {
         if (task.endTime != 0) {
            return Futures.immediateFailedFuture(new IllegalStateException(
                  "Task " + taskId + " has already ended: " + task.state));
         }
         if (progress != null) {
            task.progress = Math.max(0, Math.min(100, progress));
         }
         if (state != null) {
            task.state = state;
            if (state != State.RUNNING) {
               task.endTime = System.currentTimeMillis();
               task.cancelHandler = null;
            }
            logger.info("Task {} ({} on {}): {}{}", taskId, task.taskType, task.targetName, state,
                  error == null ? "" : " " + error);
         }
      }
      return Futures.immediateFuture(null);
   }

   private void forgetEndedTasks() {
      long limit = System.currentTimeMillis() - KEEP_ENDED_MS;
      for (Iterator<Task> it = tasks.values().iterator(); it.hasNext();) {
         long endTime = it.next().endTime;
         if (endTime != 0 && endTime < limit) {
            it.remove();
         }
      }
   }

   private static final class Task {
      final String taskType;
      final String userId;
      final String targetName;
      volatile State state = State.QUEUED;
      volatile int progress;
      volatile long endTime;
      volatile CancelationHandler cancelHandler;

      Task(String taskType, String userId, String targetName) {
         this.taskType = taskType;
         this.userId = userId;
         this.targetName = targetName;
      }
   }
}
