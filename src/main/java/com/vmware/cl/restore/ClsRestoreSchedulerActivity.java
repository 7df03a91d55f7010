/*
 * Checks in two phases whether the service started in restore mode and, if so, submits a
 * ScrubDbOnRestoreModeActivity to the executor. phaseBegin starts the marker-file check
 * asynchronously and registers its future under a fixed key. It then names
 * phaseCheckRestoreModeCompletion as the next phase, which reads that future by the same key. If
 * the check fails, the activity finishes with the exception and no scrub is submitted.
 */
package com.vmware.cl.restore;

import com.vmware.cl.activities.restore.ScrubDbOnRestoreModeActivity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.util.Calendar;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TransientActivity
public class ClsRestoreSchedulerActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(ClsRestoreSchedulerActivity.class);

   /**
    * The Phases.of object is used only to name the phase that comes next, as in the return value
    * of phaseBegin.
    */
   @SuppressWarnings("unchecked")
   private static final ClsRestoreSchedulerActivity PHASES =
         (ClsRestoreSchedulerActivity) Phases.of(ClsRestoreSchedulerActivity.class);

   /**
    * The same key is used to register the future in phaseBegin and to read it in the next phase,
    * so the two uses must match.
    */
   private static final String GET_RESTORE_MODE_FUTURE = "get-restore-mode";

   private SimpleActivityExecutor activityExecutor;
   private RestoreMarkerFileHandler markerFileHandler;

   public ClsRestoreSchedulerActivity(SimpleActivityExecutor activityExecutor,
                                      RestoreMarkerFileHandler markerFileHandler) {
      // Each new instance gets a freshly generated activity handle and id.
      super(ClsIdUtils.generateActivityHandle(),
            ClsIdUtils.generateId());
      this.activityExecutor = activityExecutor;
      this.markerFileHandler = markerFileHandler;
   }

   public Phase phaseBegin() {
      // The existence check runs on the handler's executor, so this phase returns without waiting
      // for it.
      Future<Boolean> future = markerFileHandler.isRestoreMode();
      registerFuture(GET_RESTORE_MODE_FUTURE, future);
      return PHASES.phaseCheckRestoreModeCompletion();
   }

   public Phase phaseCheckRestoreModeCompletion() {
      boolean restoreMode = false;
      try {
         // An exception from the future ends up in the catch below. Unboxing a null result would
         // also throw there and be handled the same way.
         Boolean result = getFutureResult(GET_RESTORE_MODE_FUTURE);
         restoreMode = result;
      } catch (Exception e) {
         logger.error("Exception in checking if the service started up in restore mode. " +
                      "Assuming regular" +
                      "service startup.", e);
         return finish(e);
      }

      if (restoreMode) {
         logger.info("CLS was started in restore mode. Scheduling DB scrub.");
         // The scrub activity is given the current time. Submitting it does not wait for it, so
         // this activity finishes right after scheduling it.
         ScrubDbOnRestoreModeActivity scrubDbActivity =
               new ScrubDbOnRestoreModeActivity(Calendar.getInstance());
         activityExecutor.submit(scrubDbActivity);
      } else {
         logger.info("CLS was not started in restore mode. Skipping DB scrub.");
      }

      return finish();
   }
}
