// Stand-in for the absent com.vmware.contentinternal.replication.group type LibraryProvider: only the members this project calls.
package com.vmware.contentinternal.replication.group;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of replicated libraries.
 */
public interface LibraryProvider {
   void get(String libraryId, AsyncContext<LibraryTypes.Info> asyncContext);

   void update(String libraryId, LibraryTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext);
}
