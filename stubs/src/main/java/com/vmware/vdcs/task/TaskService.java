// Stand-in for the absent com.vmware.vdcs.task type TaskService: only the members this project calls.
package com.vmware.vdcs.task;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vdcs.activation.CancelationHandler;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * User-visible tasks: queued, started, given progress, then completed, failed or canceled.
 */
public interface TaskService {
   /** Creates a queued task; the future gives the task's object reference. */
   ListenableFuture<ManagedObjectReference> queueTask(String taskId, String taskType,
         String userId, ManagedObjectReference target, String targetName, boolean cancelable,
         boolean visible);

   /** Names the handler that cancels the work behind the task. */
   void addCancelHandler(String taskId, CancelationHandler handler);

   ListenableFuture<Void> startTask(String taskId);

   ListenableFuture<Void> setProgress(String taskId, int progress);

   /** Marks the task canceled (the work itself is canceled by its owner). */
   ListenableFuture<Void> cancelTask(String taskId);

   ListenableFuture<Void> failTask(String taskId, Throwable error);

   ListenableFuture<?> completeTask(String taskId, Object result);
}
