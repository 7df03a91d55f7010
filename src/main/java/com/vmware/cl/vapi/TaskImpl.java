/*
 * Exposes the task API on top of the vCenter TaskManager, and the bean exists only when the
 * cls-cloud Spring profile is active. TaskUtil converts in both directions: API query specs go in
 * as TaskQuerySpec, and manager tasks and listings come out as API TaskInfo and ResultData. Cancel
 * is not offered and always completes with Unsupported.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.contentinternal.TaskProvider;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcenter.lib.task.TaskManager;
import com.vmware.vcenter.lib.task.TaskQuerySpec;
import com.vmware.vcenter.task.QuerySpec;
import com.vmware.vcenter.task.ResultData;
import com.vmware.vcenter.task.TaskInfo;
import com.vmware.vmodl.impl.TaskUtil;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Content Library implementation of the task API, delegating to the
 * vCenter task manager.
 */
@Profile("cls-cloud")
@Service("clTaskApiEndpoint")
public class TaskImpl implements TaskProvider {

   @Autowired private TaskManager taskManager;
   @Autowired private TaskUtil taskUtil;

   @Override
   public void cancel(String id, AsyncContext<Void> asyncContext) {
      asyncContext.setError(new Unsupported());
   }

   @Override
   public void get(String taskId, AsyncContext<TaskInfo> asyncContext) {
      // taskId must be UUID text; otherwise UUID.fromString throws IllegalArgumentException before
      // the manager is asked. A null task from the manager is answered with NotFound.
      com.vmware.vcenter.lib.task.TaskInfo<?> task = taskManager.getTask(UUID.fromString(taskId));
      if (task == null) {
         asyncContext.setError(new NotFound());
      } else {
         asyncContext.setResult(taskUtil.toApiTaskInfo(task));
      }
   }

   @Override
   public void list(QuerySpec querySpec, AsyncContext<ResultData> asyncContext) {
      TaskQuerySpec taskQuerySpec = null;
      ResultData resultData;
      // An IllegalArgumentException from converting the query spec or from listing becomes an
      // InvalidArgument carrying the exception's message; any other exception is passed to
      // setError cast to RuntimeException.
      try {
         taskQuerySpec = taskUtil.toTaskQuerySpec(querySpec);
         resultData = taskUtil.toApiResultData(querySpec, taskManager.list(taskQuerySpec));
         asyncContext.setResult(resultData);
      } catch (IllegalArgumentException e) {
         asyncContext.setError(VapiErrorBuilder.build(InvalidArgument.class,
                                                      MessageKeys.invalid_task_query_spec_input,
                                                      e.getMessage()));
      } catch (Exception e) {
         asyncContext.setError((RuntimeException) e);
      }
   }
}
