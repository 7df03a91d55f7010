// Stand-in for the absent com.vmware.vcenter.lib.task type TaskInfo: only the members this project calls.
package com.vmware.vcenter.lib.task;

/**
 * A task known to the task manager, with a result of type T.
 */
public class TaskInfo<T> {
   public TaskInfo() {
   }
}
