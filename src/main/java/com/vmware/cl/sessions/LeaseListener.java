package com.vmware.cl.sessions;

import java.net.URI;

/**
 * Used by {@link SessionLeaseService} to check if a session has expired.
 */
public interface LeaseListener {
   /**
    * Callback used in {@link SessionLeaseService} to check if the given session has expired.
    *
    * @return true if the session should be unregistered for expiration checks and the onExpire callback to be invoked
    */
   boolean isExpired(final URI sessionId);

   /**
    * Will be called for each registered session that is expired with sessionId as parameter.
    * After calling this method session is unregistered in SessionLeaseService.
    */
   void onExpired(final URI sessionId);
}
