/*
 * Applies a changed warning behavior to an existing update session in one phase. The constructor
 * records the session id and the spec, and phaseBegin passes only the spec's warning behavior to
 * UpdateSessionService.update before finishing. No exception is caught, so any failure from the
 * service leaves phaseBegin unhandled.
 */
package com.vmware.cl.activities.sessions.update;

import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides functionality for updating update session parameters.
 **/
@TransientActivity
public class ChangeUpdateSessionActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory
         .getLogger(ChangeUpdateSessionActivity.class);

   @Autowired
   private UpdateSessionService updateSessionService;

   private UpdateSessionModel updateSpec;
   private URI                sessionId;


   public ChangeUpdateSessionActivity() {
   }

   /**
    * A freshly generated id becomes the activity handle and the session id the entity id; the
    * session id is also kept in its own field for phaseBegin.
    */
   public ChangeUpdateSessionActivity(URI sessionId, UpdateSessionModel updateSpec) {
      super(ClsIdUtils.generateId(), sessionId);
      this.sessionId = sessionId;
      this.updateSpec = updateSpec;
   }

   @Override
   public Phase phaseBegin() {
      logger.debug("Updating session: {}", sessionId);
      // Only the warning behavior is read from updateSpec, so other fields of the model have no
      // effect here.
      updateSessionService.update(sessionId, updateSpec.getWarningBehavior());

      return finish();
   }
}
