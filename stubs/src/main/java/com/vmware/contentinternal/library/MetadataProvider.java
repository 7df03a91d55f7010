// Stand-in for the absent com.vmware.contentinternal.library type MetadataProvider: only the members this project calls.
package com.vmware.contentinternal.library;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of library metadata.
 */
public interface MetadataProvider {
   void create(String libraryId, List<MetadataTypes.Info> metadata, AsyncContext<Void> asyncContext);

   void delete(String libraryId, List<String> keys, AsyncContext<Void> asyncContext);

   void get(String libraryId, String key, AsyncContext<MetadataTypes.Info> asyncContext);

   void list(String libraryId, AsyncContext<List<MetadataTypes.Info>> asyncContext);
}
