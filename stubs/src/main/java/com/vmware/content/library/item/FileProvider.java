// Stand-in for the absent com.vmware.content.library.item type FileProvider: only the members this project calls.
package com.vmware.content.library.item;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the library item file service. */
public interface FileProvider {
   void get(String libraryItemId, String name, AsyncContext<FileTypes.Info> asyncContext);
   void list(String libraryItemId, AsyncContext<List<FileTypes.Info>> asyncContext);
}
