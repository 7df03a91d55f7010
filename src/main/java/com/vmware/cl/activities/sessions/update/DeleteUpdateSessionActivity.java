package com.vmware.cl.activities.sessions.update;

import com.vmware.cl.activities.sessions.update.converters.IllegalUpdateSessionStateExceptionConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.IllegalUpdateSessionStateException;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides functionality for removing all data for an update session.
 * Calls {@link UpdateSessionService#delete}; if there is no such session or
 * the session is not in a valid state for delete, error is returned.
 */
public class DeleteUpdateSessionActivity extends SimpleActivity<Void> {

   @Autowired
   private UpdateSessionService updateSessionService;
   @Autowired
   private IllegalUpdateSessionStateExceptionConverter exceptionConverter;

   public DeleteUpdateSessionActivity() { }

   public DeleteUpdateSessionActivity(URI sessionId) {
      // The session id becomes the entity id that phaseBegin reads back.
      super(ClsIdUtils.generateActivityHandle(), sessionId);
   }

   /**
    * A missing session is thrown as a vAPI NotFound. A session in the wrong state for delete
    * finishes with the converted error. Success finishes with no result.
    */
   public Phase phaseBegin() {
      URI sessionId = getEntityIdAsUri();
      try {
         updateSessionService.delete(sessionId);
      } catch (SessionNotFoundException e) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.update_session_not_found, sessionId);
      } catch (IllegalUpdateSessionStateException e) {
         return finish(exceptionConverter.convert(e));
      }
      return finish();
   }
}
