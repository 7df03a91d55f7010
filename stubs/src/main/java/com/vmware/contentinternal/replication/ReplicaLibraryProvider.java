// Stand-in for the absent com.vmware.contentinternal.replication type ReplicaLibraryProvider: only the members this project calls.
package com.vmware.contentinternal.replication;

import com.vmware.content.LibraryModel;
import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider that creates replica libraries.
 */
public interface ReplicaLibraryProvider {
   void create(String clientToken, LibraryModel createSpec, String replicationGroupId,
         AsyncContext<String> asyncContext);
}
