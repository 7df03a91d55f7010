// Stand-in for the absent com.vmware.vdcs.task.impl type TaskSimpleActivityHook: only the members this project calls.
package com.vmware.vdcs.task.impl;

/**
 * The root task (handle of the outermost task activity) of the current thread. The executor
 * captures it at submit and installs it while an activity runs; a task activity submitted with
 * no root task becomes a root task itself.
 */
public final class TaskSimpleActivityHook {
   private static final ThreadLocal<String> ROOT_TASK = new ThreadLocal<>();

   private TaskSimpleActivityHook() {
   }

   /** Detaches the next submitted task activity from the current root task. */
   public static void clearRootTask() {
      ROOT_TASK.remove();
   }

   public static String getRootTask() {
      return ROOT_TASK.get();
   }

   public static void setRootTask(String rootTaskHandle) {
      ROOT_TASK.set(rootTaskHandle);
   }
}
