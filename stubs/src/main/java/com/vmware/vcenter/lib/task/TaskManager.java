// Stand-in for the absent com.vmware.vcenter.lib.task type TaskManager: only the members this project calls.
package com.vmware.vcenter.lib.task;

import java.util.List;
import java.util.UUID;

/**
 * Looks up tasks.
 */
public interface TaskManager {
   /** The task with this id, or null. */
   TaskInfo<?> getTask(UUID taskId);

   List<TaskInfo<?>> list(TaskQuerySpec querySpec);
}
