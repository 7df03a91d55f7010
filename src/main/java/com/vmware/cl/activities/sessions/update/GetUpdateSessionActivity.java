/*
 * Builds the public model of an update session in three phases linked by registered futures.
 * phaseBegin starts the asynchronous fetch of the session's transfer item states.
 * phaseGetTransferItemStatesResult applies those states when they are available and starts preview
 * population. phaseGetPreviewInfoResult waits for the preview step, reloads the session and
 * converts it to an UpdateSessionModel. Every service call goes through
 * InternalUpdateSessionService.
 */
package com.vmware.cl.activities.sessions.update;

import com.vmware.cl.activities.sessions.update.converters.UpdateSessionInfoConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.impl.InternalUpdateSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.transfer.TransferItemState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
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
 * Provides functionality for obtaining session information for a given update session.
 */
@TransientActivity
public class GetUpdateSessionActivity extends SimpleActivity<UpdateSessionModel> {

   private static final Logger logger = LoggerFactory
         .getLogger(GetUpdateSessionActivity.class);
   private final static GetUpdateSessionActivity PHASES = Phases.of(GetUpdateSessionActivity.class);

   /**
    * Each key links a future registered in one phase to its read in the following phase.
    */
   private static final String GET_ITEM_STATES_FUTURE = "get-item-states-future";
   private static final String GET_PREVIEW_INFO_FUTURE = "get-preview-info-future";
   @Autowired
   private InternalUpdateSessionService internalUpdateSessionService;
   @Autowired
   private UpdateSessionInfoConverter updateSessionInfoConverter;

   public GetUpdateSessionActivity() {}

   public GetUpdateSessionActivity(URI sessionId) {
      super(ClsIdUtils.generateActivityHandle(), sessionId);
   }

   @Override
   public Phase phaseBegin() {
      URI sessionId = getEntityIdAsUri();
      Future<List<TransferItemState>> itemStatesCallback;
      try {
         // A missing session is detected synchronously here and thrown as NotFound before any
         // future is registered.
         itemStatesCallback = internalUpdateSessionService.getSessionItemStates(sessionId);
      } catch (SessionNotFoundException ex) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.update_session_not_found, sessionId);
      }
      registerFuture(GET_ITEM_STATES_FUTURE, itemStatesCallback);

      return PHASES.phaseGetTransferItemStatesResult();
   }

   public Phase phaseGetTransferItemStatesResult() {
      List<TransferItemState> itemStates = null;
      try {
         // If the transfer session has been deleted (NotFound cause), itemStates stays null,
         // session info is skipped and null is passed on to populatePreviewInfo. Any other failure
         // finishes with the unwrapped cause.
         itemStates = getFutureResult(GET_ITEM_STATES_FUTURE);
      } catch (ExecutionException e) {
         if (!(e.getCause() instanceof NotFound)) {
            return finish(ExceptionUtils.unwrap(e));
         }
         logger.warn("Transfer session has been deleted, ignore ts NotFound for get update session.");
      }
      URI sessionId = getEntityIdAsUri();

      if (itemStates != null) {
         // The returned info is not kept; the last phase reads the session again through
         // getSession.
         internalUpdateSessionService.getSessionInfo(sessionId, itemStates);
      }

      // Register the Preview information population as Future
      registerFuture(GET_PREVIEW_INFO_FUTURE,
            internalUpdateSessionService.populatePreviewInfo(sessionId, itemStates));

      return PHASES.phaseGetPreviewInfoResult();
   }

   public Phase phaseGetPreviewInfoResult() {
      // Get the result of Preview populate.
      getUncheckedFutureResult(GET_PREVIEW_INFO_FUTURE);
      URI sessionId = getEntityIdAsUri();

      // The session is fetched only after the preview future has completed, so the model reflects
      // the session at that point.
      UpdateSessionInfo sessionInfo = internalUpdateSessionService.getSession(sessionId);

      return finish(updateSessionInfoConverter.convert(sessionInfo));
   }

}
