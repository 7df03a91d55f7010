// Stand-in for the absent com.vmware.contentinternal.replication type ReplicaLibrary: only the members this project calls.
package com.vmware.contentinternal.replication;

import com.vmware.content.LibraryModel;
import com.vmware.vapi.bindings.Service;

/**
 * Client of a remote ReplicaLibrary service.
 */
public interface ReplicaLibrary extends Service {
   /** Creates the replica library and returns its id. */
   String create(String clientToken, LibraryModel createSpec, String replicationGroupId);
}
