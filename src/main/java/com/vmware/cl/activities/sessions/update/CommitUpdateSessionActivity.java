/*
 * Commits an update session in three chained phases that hand data on through futures registered
 * under string keys. phaseBegin starts an asynchronous lookup of the session's transfer item
 * states. phaseCommit reads those states, builds the session info, and then either hands the
 * commit to AsyncCommitService or starts a foreground commit future. phaseHandleCommitResults
 * waits for that future and turns its failure into the activity result. A missing session becomes
 * NotFound, and an illegal session state goes through the shared converter.
 */
package com.vmware.cl.activities.sessions.update;

import com.vmware.cl.activities.sessions.update.converters.IllegalUpdateSessionStateExceptionConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.AsyncCommitService;
import com.vmware.cl.sessions.update.IllegalUpdateSessionStateException;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.transfer.TransferItemState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides functionality for committing changes made in an update session.
 * Calls {@link UpdateSessionService#commit} to persist the changes.
 */
public class CommitUpdateSessionActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory
         .getLogger(CommitUpdateSessionActivity.class);

   /**
    * Used only to name the next phase to return, as in PHASES.phaseCommit() at the end of
    * phaseBegin.
    */
   private final static CommitUpdateSessionActivity PHASES = Phases.of(
         CommitUpdateSessionActivity.class);

   /**
    * Links the item-state future registered in phaseBegin to its read in phaseCommit.
    */
   private final static String GET_ITEM_STATES_FUTURE = "get-item-states-future";

   @Autowired
   private UpdateSessionService updateSessionService;

   @Autowired
   private AsyncCommitService asyncCommitService;

   @Autowired
   private IllegalUpdateSessionStateExceptionConverter exceptionConverter;

   /**
    * Links the foreground commit future registered in phaseCommit to its read in
    * phaseHandleCommitResults.
    */
   private final static String COMMIT_FUTURE = "commit-future";

   public CommitUpdateSessionActivity() {
   }

   public CommitUpdateSessionActivity(URI sessionId) {
      super(ClsIdUtils.generateActivityHandle(), sessionId);
   }

   @Override
   public Phase phaseBegin() {
      URI sessionId = getEntityIdAsUri();
      Future<List<TransferItemState>> itemStatesCallback;
      try {
         // A missing session is reported here synchronously, before any future exists, so it is
         // thrown as a message-keyed NotFound instead of being passed to finish.
         itemStatesCallback = updateSessionService.getSessionItemStates(sessionId);
      } catch (SessionNotFoundException e) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.update_session_not_found, sessionId);
      }
      registerFuture(GET_ITEM_STATES_FUTURE, itemStatesCallback);
      return PHASES.phaseCommit();
   }

   public Phase phaseCommit() {
      List<TransferItemState> itemStates = null;
      try {
         // A NotFound cause means the transfer session is gone: it is logged, itemStates stays
         // null, and the synchronous session-info lookup below is used instead. Any other failure
         // finishes the activity with the unwrapped cause.
         itemStates = getFutureResult(GET_ITEM_STATES_FUTURE);
      } catch (ExecutionException e) {
         if (!(e.getCause() instanceof NotFound)) {
            return finish(ExceptionUtils.unwrap(e));
         }
         logger.warn("Transfer session has been deleted, ignore ts NotFound for commit.");
      }
      URI sessionId = getEntityIdAsUri();

      UpdateSessionInfo sessionInfo;
      if (itemStates != null) {
         sessionInfo = updateSessionService.getSessionInfo(sessionId, itemStates);
      } else {
         sessionInfo = updateSessionService.getSessionInfoSynchronous(sessionId);
      }

      // Commit in the background only when no file of the session still has an upload endpoint
      boolean completeInBackground = false;
      // An empty file set leaves completeInBackground false, so a session with no files is
      // committed in the foreground. Example: with files a and b where only b still has an upload
      // endpoint, the loop stops on reaching b and the commit runs in the foreground.
      if (sessionInfo.getUpdateFileSet().size() != 0) {
         completeInBackground = true;
         for (String fileName : sessionInfo.getUpdateFileSet()) {
            UpdateSessionFile sessionFile = sessionInfo.getUpdateFile(fileName);
            com.vmware.transfer.TransferEndpoint uploadEndpoint = sessionFile.getUploadEndpoint();
            if (uploadEndpoint != null) {
               completeInBackground = false;
               break;
            }
         }
      }

      if (completeInBackground) {
         logger.debug("scheduling a background commit of session {}", sessionId);
         // The activity finishes successfully right after scheduling, so it does not wait for the
         // outcome of the background commit.
         asyncCommitService.waitForFilesAndCommit(sessionId);
         return finish();
      }

      registerFuture(COMMIT_FUTURE, updateSessionService.commit(sessionId, null));
      return PHASES.phaseHandleCommitResults();
   }

   public Phase phaseHandleCommitResults() {
      URI sessionId = getEntityIdAsUri();
      try {
         getFutureResult(COMMIT_FUTURE);
      } catch (ExecutionException e) {
         // The cause is unwrapped so that session exceptions raised inside the commit can be
         // matched by type. Here a missing session finishes with a plain NotFound, unlike the
         // message-keyed error thrown in phaseBegin.
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.error("error while committing session {}", sessionId, cause);
         if (cause instanceof SessionNotFoundException) {
            return finish(new NotFound());
         }
         if (cause instanceof IllegalUpdateSessionStateException) {
            return finish(exceptionConverter.convert((IllegalUpdateSessionStateException) cause));
         }

         return finish(cause);
      }
      return finish();
   }
}
