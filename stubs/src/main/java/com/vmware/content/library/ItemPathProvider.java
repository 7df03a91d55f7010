// Stand-in for the absent com.vmware.content.library type ItemPathProvider: only the members this project calls.
package com.vmware.content.library;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the item lookup by datastore path. */
public interface ItemPathProvider {
   void getByDatastorePath(String datastorePath, AsyncContext<ItemModel> asyncContext);
}
