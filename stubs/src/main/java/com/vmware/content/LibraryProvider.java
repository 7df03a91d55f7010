// Stand-in for the absent com.vmware.content type LibraryProvider: only the members this project calls.
package com.vmware.content;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the library service. */
public interface LibraryProvider {
   void find(LibraryTypes.FindSpec spec, AsyncContext<List<String>> asyncContext);
   void get(String libraryId, AsyncContext<LibraryModel> asyncContext);
   void list(AsyncContext<List<String>> asyncContext);
   void update(String libraryId, LibraryModel updateSpec, AsyncContext<Void> asyncContext);
}
