// Stand-in for the absent com.vmware.contentinternal type ClsActivationServiceProvider: only the members this project calls.
package com.vmware.contentinternal;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the activation service.
 */
public interface ClsActivationServiceProvider {
   /** Cancels a running activation. */
   void cancel(String activationId, AsyncContext<Void> asyncContext);
}
