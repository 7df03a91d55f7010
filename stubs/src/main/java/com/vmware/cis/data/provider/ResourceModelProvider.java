// Stand-in for the absent com.vmware.cis.data.provider type ResourceModelProvider: only the members this project calls.
package com.vmware.cis.data.provider;

import java.util.Map;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Answers queries on the resource models it serves.
 */
public interface ResourceModelProvider {
   void query(ResourceModelTypes.QuerySpec querySpec, Map<String,
         ResourceModelProvider> allProviders,
         AsyncContext<ResourceModelTypes.ResultSet> asyncContext);
}
