// Stand-in for the absent com.vmware.contentinternal.replication.group.library type StatusProvider: only the members this project calls.
package com.vmware.contentinternal.replication.group.library;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the replication state of member libraries.
 */
public interface StatusProvider {
   void get(String replicationGroupMemberId, AsyncContext<StatusTypes.Info> asyncContext);

   void list(String replicationGroupId, AsyncContext<List<StatusTypes.Info>> asyncContext);
}
