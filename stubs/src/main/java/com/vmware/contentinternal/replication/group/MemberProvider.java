// Stand-in for the absent com.vmware.contentinternal.replication.group type MemberProvider: only the members this project calls.
package com.vmware.contentinternal.replication.group;

import java.util.List;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of replication group members.
 */
public interface MemberProvider {
   void create(String clientToken, MemberTypes.CreateSpec createSpec, AsyncContext<String> asyncContext);

   void delete(String memberId, AsyncContext<Void> asyncContext);

   void find(MemberTypes.FindSpec findSpec, AsyncContext<List<MemberTypes.Info>> asyncContext);

   void get(String memberId, AsyncContext<MemberTypes.Info> asyncContext);

   void list(String replicationGroupId, AsyncContext<List<String>> asyncContext);

   void replicate(String memberId, AsyncContext<Void> asyncContext);
}
