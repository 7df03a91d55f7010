// Stand-in for the absent com.vmware.content type LocalLibraryProvider: only the members this project calls.
package com.vmware.content;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the local library service. */
public interface LocalLibraryProvider {
   void create(String clientToken, LibraryModel createSpec, AsyncContext<String> asyncContext);
   void delete(String libraryId, AsyncContext<Void> asyncContext);
   void get(String libraryId, AsyncContext<LibraryModel> asyncContext);
   void list(AsyncContext<List<String>> asyncContext);
   void publish(String libraryId, List<LocalLibraryTypes.DestinationSpec> subscriptions,
         AsyncContext<Void> asyncContext);
   void update(String libraryId, LibraryModel updateSpec, AsyncContext<Void> asyncContext);
}
