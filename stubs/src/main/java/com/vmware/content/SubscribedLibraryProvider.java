// Stand-in for the absent com.vmware.content type SubscribedLibraryProvider: only the members this project calls.
package com.vmware.content;

import java.util.List;

import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the subscribed library service. */
public interface SubscribedLibraryProvider {
   void create(String clientToken, LibraryModel createSpec, AsyncContext<String> asyncContext);
   void delete(String libraryId, AsyncContext<Void> asyncContext);
   void evict(String libraryId, AsyncContext<Void> asyncContext);
   void get(String libraryId, AsyncContext<LibraryModel> asyncContext);
   void list(AsyncContext<List<String>> asyncContext);
   void probe(SubscriptionInfo subscriptionInfo,
         AsyncContext<SubscribedLibraryTypes.ProbeResult> asyncContext);
   void sync(String libraryId, AsyncContext<Void> asyncContext);
   void update(String libraryId, LibraryModel updateSpec, AsyncContext<Void> asyncContext);
}
