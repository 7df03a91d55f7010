/*
 * Tears down one download session: it fetches the stored session, removes it, unregisters it from
 * lease management, samples the active count and releases its transfer service session. If the
 * session has a task and is still ACTIVE, it completes the task through a future that the second
 * phase waits on. Otherwise it finishes in the first phase.
 */
package com.vmware.cl.sessions.download.impl.activities;

import com.vmware.cl.sessions.SessionLeaseService;
import com.vmware.cl.sessions.download.DownloadSessionState;
import com.vmware.cl.sessions.download.impl.DownloadSessionInfoImpl;
import com.vmware.cl.sessions.download.impl.InternalDownloadSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.task.TaskService;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Performs all the steps and logic necessary for deleting existing download
 * session.
 */
@TransientActivity
public class DeleteSessionActivity extends SimpleActivity<Void> {

   private static final DeleteSessionActivity PHASES =
      Phases.of(DeleteSessionActivity.class);
   private final static DiagnosticsLogger diagnostics =
      DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.CLS);
   private static final String COMPLETE_TASK_FUTURE =
      "complete-task-future";

   @Autowired
   private InternalDownloadSessionService internalDownloadSessionService;

   @Autowired
   private SessionLeaseService sessionLeaseService;

   @Autowired
   private TaskService taskService;

   private URI sessionId;

   public DeleteSessionActivity() {
   }

   /**
    * The handle is built from "delete-session-" and the id, and the id is also kept as the key for
    * every lookup.
    */
   public DeleteSessionActivity(URI id) {
      super(
         ClsIdUtils.generateUniqueActivityHandle(
            "delete-session-" + id), id);

      this.sessionId = id;
   }

   @SuppressWarnings("unused")
   public Phase phaseBegin() {
      // Fetched before removal because the release and the task check below still need it.
      DownloadSessionInfoImpl session =
         this.internalDownloadSessionService.getSession(this.sessionId);

      // remove the session
      this.internalDownloadSessionService.removeSession(this.sessionId);

      // unregister session id in lease management service
      this.sessionLeaseService.unregister(this.sessionId);

      // Sampled after removal, so the count no longer includes this session.
      diagnostics.sample("sessions.download.active",
         Unit.COUNT,
         this.internalDownloadSessionService.getSessionCount());

      // Released after removal and unregistering, using the session object fetched beforehand.
      this.internalDownloadSessionService.releaseTransferServiceSession(session);

      // complete the task if the session is still active
      boolean updateTask = session.isTaskEnabled() &&
            session.getState() == DownloadSessionState.ACTIVE;

      // Sessions without a task or not in ACTIVE state finish here with no task call.
      if (updateTask) {
         // call task service to complete task
         registerFuture(COMPLETE_TASK_FUTURE,
            this.taskService.completeTask(getTaskId(this.sessionId), null));
         return PHASES.phaseTaskComplete();
      }

      return finish();
   }

   @SuppressWarnings("unused")
   public Phase phaseTaskComplete() {
      // just wait for the future to finish
      getUncheckedFutureResult(COMPLETE_TASK_FUTURE);

      // Reached only after the completion future has returned a result.
      return finish();
   }

   private String getTaskId(URI sessionId) {
      return sessionId.toString();
   }
}
