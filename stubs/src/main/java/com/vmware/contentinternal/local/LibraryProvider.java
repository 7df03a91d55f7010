// Stand-in for the absent com.vmware.contentinternal.local type LibraryProvider: only the members this project calls.
package com.vmware.contentinternal.local;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the internal local libraries.
 */
public interface LibraryProvider {
   void create(String clientToken, LibraryTypes.CreateSpec createSpec,
         AsyncContext<String> asyncContext);

   void delete(String libraryId, AsyncContext<Void> asyncContext);

   void get(String libraryId, AsyncContext<LibraryTypes.Info> asyncContext);

   void list(AsyncContext<List<String>> asyncContext);

   void update(String libraryId, LibraryTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext);
}
