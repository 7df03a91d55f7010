// Stand-in for the absent com.vmware.contentinternal.replication type GroupProvider: only the members this project calls.
package com.vmware.contentinternal.replication;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of replication groups.
 */
public interface GroupProvider {
   void create(String clientToken, GroupTypes.CreateSpec createSpec, AsyncContext<String> asyncContext);

   void delete(String replicationGroupId, AsyncContext<Void> asyncContext);

   void get(String replicationGroupId, AsyncContext<GroupTypes.Info> asyncContext);

   void list(AsyncContext<List<String>> asyncContext);

   void update(String replicationGroupId, GroupTypes.UpdateSpec updateSpec,
         AsyncContext<Void> asyncContext);
}
