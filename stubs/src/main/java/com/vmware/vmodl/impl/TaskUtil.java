// Stand-in for the absent com.vmware.vmodl.impl type TaskUtil: only the members this project calls.
package com.vmware.vmodl.impl;

import com.vmware.vcenter.lib.task.TaskInfo;
import com.vmware.vcenter.lib.task.TaskQuerySpec;
import com.vmware.vcenter.task.QuerySpec;
import com.vmware.vcenter.task.ResultData;

import java.util.List;

/**
 * Converts between the task API types and the task manager's types. They carry no members yet,
 * so each conversion makes an empty counterpart.
 */
public class TaskUtil {
   public TaskQuerySpec toTaskQuerySpec(QuerySpec querySpec) {
      return new TaskQuerySpec();
   }

   public com.vmware.vcenter.task.TaskInfo toApiTaskInfo(TaskInfo<?> task) {
      return new com.vmware.vcenter.task.TaskInfo();
   }

   public ResultData toApiResultData(QuerySpec querySpec, List<TaskInfo<?>> tasks) {
      return new ResultData();
   }
}
