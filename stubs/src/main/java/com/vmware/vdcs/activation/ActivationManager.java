// Stand-in for the absent com.vmware.vdcs.activation type ActivationManager: only the members this project calls.
package com.vmware.vdcs.activation;

import com.vmware.contentinternal.ClsActivationServiceProvider;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cancels the activities of an activation (the work started by one client request).
 */
public class ActivationManager implements ClsActivationServiceProvider {
   private static final Logger logger = LoggerFactory.getLogger(ActivationManager.class);

   @Autowired
   private SimpleActivityExecutor executor;

   public ActivationManager() {
   }

   /**
    * Asks every running activity submitted under the activation id to cancel; the activities
    * end themselves once they see the request.
    */
   @Override
   public void cancel(String activationId, AsyncContext<Void> asyncContext) {
      try {
         logger.info("Cancel requested for activation {}", activationId);
         executor.requestCancelActivation(activationId);
         asyncContext.setResult(null);
      } catch (RuntimeException e) {
         asyncContext.setError(e);
      }
   }
}
