// Stand-in for the absent com.vmware.content.library type ItemProvider: only the members this project calls.
package com.vmware.content.library;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the library item service. */
public interface ItemProvider {
   void copy(String clientToken, String sourceLibraryItemId, ItemModel destinationCreateSpec,
         AsyncContext<String> asyncContext);
   void create(String clientToken, ItemModel createSpec, AsyncContext<String> asyncContext);
   void delete(String libraryItemId, AsyncContext<Void> asyncContext);
   void find(ItemTypes.FindSpec spec, AsyncContext<List<String>> asyncContext);
   void get(String libraryItemId, AsyncContext<ItemModel> asyncContext);
   void list(String libraryId, AsyncContext<List<String>> asyncContext);
   void publish(String libraryItemId, boolean forceSyncContent, List<ItemTypes.DestinationSpec> subscriptions,
         AsyncContext<Void> asyncContext);
   void update(String libraryItemId, ItemModel updateSpec, AsyncContext<Void> asyncContext);
}
