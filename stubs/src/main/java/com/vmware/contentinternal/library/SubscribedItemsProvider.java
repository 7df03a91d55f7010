// Stand-in for the absent com.vmware.contentinternal.library type SubscribedItemsProvider: only the members this project calls.
package com.vmware.contentinternal.library;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of subscribed items pushed by a publisher.
 */
public interface SubscribedItemsProvider {
   void create(SubscribedItemsTypes.CreateSpec spec, AsyncContext<String> asyncContext);

   void delete(String libraryItem, AsyncContext<Void> asyncContext);

   void set(String libraryItem, SubscribedItemsTypes.SetSpec spec, AsyncContext<Void> asyncContext);
}
