// Stand-in for the absent com.vmware.contentinternal.replication.group.library type ItemProvider: only the members this project calls.
package com.vmware.contentinternal.replication.group.library;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the items of replicated libraries.
 */
public interface ItemProvider {
   void create(String clientToken, ItemTypes.CreateSpec createSpec, AsyncContext<String> asyncContext);

   void delete(String libraryItemId, AsyncContext<Void> asyncContext);

   void get(String libraryItemId, AsyncContext<ItemTypes.Info> asyncContext);

   void list(String libraryId, AsyncContext<List<String>> asyncContext);

   void update(String libraryItemId, ItemTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext);
}
