// Stand-in for the absent com.vmware.contentinternal type RestoreProvider: only the members this project calls.
package com.vmware.contentinternal;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the restore operation.
 */
public interface RestoreProvider {
   void restore(AsyncContext<Void> asyncContext);
}
