/*
 * Keeps an update session alive and reports the client's progress in one phase through
 * UpdateSessionService.keepAlive. Error handling matches the other session activities: a missing
 * session is thrown as NotFound, and an illegal state finishes with the converted error.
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
 * <p>Provides functionality for keeping the update session active and updating progress.
 * Calls {@link UpdateSessionService#keepAlive} with the client progress.
 * </p>
 */
public class KeepAliveUpdateSessionActivity extends SimpleActivity<Void> {
   @Autowired
   private UpdateSessionService updateSessionService;
   @Autowired
   private IllegalUpdateSessionStateExceptionConverter exceptionConverter;

   /**
    * May be null; a null progress is sent to the service as 0.
    */
   private Long progress;

   public KeepAliveUpdateSessionActivity() {
   }

   public KeepAliveUpdateSessionActivity(URI sessionId, Long progress) {
      super(ClsIdUtils.generateActivityHandle(), sessionId);
      this.progress = progress;
   }

   @Override
   public Phase phaseBegin() {
      try {
         // Long.intValue keeps only the low 32 bits, so a progress above Integer.MAX_VALUE wraps;
         // for example 4294967297 becomes 1.
         int clientProgress = (progress == null ? 0 : progress.intValue());
         updateSessionService.keepAlive(getEntityIdAsUri(), clientProgress);
      } catch (SessionNotFoundException e) {
         // The entity id is read again here because the URI read inside the try is not kept in a
         // variable.
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.update_session_not_found,
               getEntityIdAsUri());
      } catch (IllegalUpdateSessionStateException e) {
         return finish(exceptionConverter.convert(e));
      }
      return finish();
   }
}
