// Stand-in for the absent com.vmware.content.library type SubscribedItemProvider: only the members this project calls.
package com.vmware.content.library;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the subscribed item service. */
public interface SubscribedItemProvider {
   void evict(String libraryItemId, AsyncContext<Void> asyncContext);
   void sync(String libraryItemId, boolean forceSyncContent, AsyncContext<Void> asyncContext);
}
