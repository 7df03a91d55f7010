// Stand-in for the absent com.vmware.contentinternal.library.item type MetadataProvider: only the members this project calls.
package com.vmware.contentinternal.library.item;

import java.util.List;
import java.util.Map;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of library item metadata.
 */
public interface MetadataProvider {
   void create(String libraryItemId, List<MetadataTypes.Info> metadata, AsyncContext<Void> asyncContext);

   void delete(String libraryItemId, List<String> keys, AsyncContext<Void> asyncContext);

   void get(String libraryItemId, String key, AsyncContext<MetadataTypes.Info> asyncContext);

   void list(String libraryItemId, AsyncContext<List<MetadataTypes.Info>> asyncContext);

   void listAll(List<String> libraryItemIds, String key, AsyncContext<Map<String,
         MetadataTypes.Info>> asyncContext);

   void listItems(String key, String value, AsyncContext<List<String>> asyncContext);
}
