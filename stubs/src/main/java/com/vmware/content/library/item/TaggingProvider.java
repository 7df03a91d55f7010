// Stand-in for the absent com.vmware.content.library.item type TaggingProvider: only the members this project calls.
package com.vmware.content.library.item;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the library item tagging service. */
public interface TaggingProvider {
   void create(String libraryItemId, String key, String value, AsyncContext<Void> asyncContext);
   void delete(String libraryItemId, String key, AsyncContext<Void> asyncContext);
   void get(String libraryItemId, String key, AsyncContext<String> asyncContext);
   void list(String libraryItemId, AsyncContext<List<TaggingTypes.Info>> asyncContext);
}
