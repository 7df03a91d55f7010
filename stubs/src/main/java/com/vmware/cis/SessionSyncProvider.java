// Stand-in for the absent com.vmware.cis type SessionSyncProvider: only the members this project calls.
package com.vmware.cis;

import com.vmware.vapi.bindings.server.InvocationContext;

/**
 * Provider of the session service, in the synchronous style.
 */
public interface SessionSyncProvider {
   /** Creates a session and returns its id. */
   char[] create(InvocationContext context);

   void delete(InvocationContext context);

   SessionTypes.Info get(InvocationContext context);
}
