package com.vmware.cl.sessions;

import java.net.URI;

/**
 * Listeners are keyed by session id. An expired session is already unregistered, so a later
 * unregister returns false.
 */
public interface SessionLeaseService {
   /**
    * Registers a session's expiration listener.
    */
   void register(final URI sessionId, final LeaseListener listener);

   /**
    * Removes a previously registered expiration listener.
    *
    * @return true if such listener was removed; false otherwise
    */
   boolean unregister(URI sessionId);
}
