package com.vmware.cl.repositories.replication;

import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.model.replication.GroupMemberStorageEntity;

import java.net.URI;
import java.util.List;

/**
 * Helper service that allows execution of JPA repository operation with different transaction properties.
 */
public interface GroupMemberRepositoryUtil {

   /**
    * Save GroupMember, GroupMemberStorage and GroupMemberLibraryStatus objects in one transaction
    * so that they are rolled back together if there is any exception.
    */
   void saveMemberAndStorageAndStatus(URI memberId, URI replicationGroupId, boolean isMaster,
                                      URI masterLibraryId, URI clsEndpoint,
                                      List<GroupMemberStorageEntity> storageEntities,
                                      GroupMemberLibraryStatusEntity memberLibraryStatusEntity);

   /**
    * Update GroupMember and GroupMemberLibraryStatus objects in transaction.
    */
   void updateMemberEntityAndLibraryStatus(GroupMemberEntity memberEntity, GroupMemberLibraryStatusEntity statusEntity);

}
