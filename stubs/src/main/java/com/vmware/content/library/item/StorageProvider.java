// Stand-in for the absent com.vmware.content.library.item type StorageProvider: only the members this project calls.
package com.vmware.content.library.item;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the library item storage service. */
public interface StorageProvider {
   void get(String libraryItemId, String fileName, AsyncContext<List<StorageTypes.Info>> asyncContext);
   void list(String libraryItemId, AsyncContext<List<StorageTypes.Info>> asyncContext);
}
