// Stand-in for the absent com.vmware.contentinternal type TaskProvider: only the members this project calls.
package com.vmware.contentinternal;

import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcenter.task.QuerySpec;
import com.vmware.vcenter.task.ResultData;
import com.vmware.vcenter.task.TaskInfo;

/**
 * Provider of task lookups.
 */
public interface TaskProvider {
   void cancel(String id, AsyncContext<Void> asyncContext);

   void get(String taskId, AsyncContext<TaskInfo> asyncContext);

   void list(QuerySpec querySpec, AsyncContext<ResultData> asyncContext);
}
