// Stand-in for the absent com.vmware.contentinternal.local.library type ItemProvider: only the members this project calls.
package com.vmware.contentinternal.local.library;

import java.util.List;

import com.vmware.contentinternal.library.item.Info;
import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the items of internal local libraries.
 */
public interface ItemProvider {
   void create(String clientToken, ItemTypes.CreateSpec createSpec, AsyncContext<String> asyncContext);

   void delete(String libraryItemId, AsyncContext<Void> asyncContext);

   void get(String libraryItemId, AsyncContext<Info> asyncContext);

   void list(String libraryId, AsyncContext<List<String>> asyncContext);

   void update(String libraryItemId, ItemTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext);
}
