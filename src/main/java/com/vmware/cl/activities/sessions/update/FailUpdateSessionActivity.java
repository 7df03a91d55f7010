/*
 * Marks an update session as failed with a caller-supplied message in a single phase. A missing
 * session is thrown as a NotFound error built from the update_session_not_found message key. An
 * illegal session state is not thrown: the activity finishes with the error produced by the shared
 * converter.
 */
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
 * Provides functionality for failing update session with a provided message.
 * Calls {@link UpdateSessionService#fail} with the session id and the message.
 */
public class FailUpdateSessionActivity extends SimpleActivity<Void> {

   @Autowired
   private UpdateSessionService updateSessionService;
   @Autowired
   private IllegalUpdateSessionStateExceptionConverter exceptionConverter;

   /**
    * Given to the constructor and passed unchanged to fail; it is not checked here, so a null or
    * empty message is forwarded as is.
    */
   private String message;

   public FailUpdateSessionActivity() {}

   public FailUpdateSessionActivity(URI sessionId, String message) {
      // Generates a new activity handle; the session id becomes the entity id that phaseBegin
      // reads back.
      super(ClsIdUtils.generateActivityHandle(), sessionId);
      this.message = message;
   }

   @Override
   public Phase phaseBegin() {
      URI sessionId = getEntityIdAsUri();
      try {
         updateSessionService.fail(sessionId, message);
      } catch (SessionNotFoundException e) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.update_session_not_found, sessionId);
      } catch (IllegalUpdateSessionStateException e) {
         return finish(exceptionConverter.convert(e));
      }
      return finish();
   }

}
