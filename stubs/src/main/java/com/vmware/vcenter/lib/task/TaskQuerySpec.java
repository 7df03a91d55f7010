// Stand-in for the absent com.vmware.vcenter.lib.task type TaskQuerySpec: only the members this project calls.
package com.vmware.vcenter.lib.task;

/**
 * Filter of a query to the task manager.
 */
public class TaskQuerySpec {
   public TaskQuerySpec() {
   }
}
