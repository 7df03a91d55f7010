package com.vmware.cl.replication.util;

import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.replication.GroupMemberLibraryStatusRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.contentinternal.replication.group.library.StatusTypes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Utility class to query library's group staus on group member site
 *
 */
@Component
public class GroupMemberLibraryStatusUtil {

   @Autowired
   GroupMemberRepository memberRepository;

   @Autowired
   GroupMemberLibraryStatusRepository memberLibraryStatusRepository;

   @Autowired
   LibraryRepository libraryRepository;

   /**
    * Builds the library status info of the given group member.
    */
   public StatusTypes.Info getMemberLibraryStatus(GroupMemberEntity memberEntity) {

      // One status row is read per member; it supplies library ID, state and replica error, while
      // the master flag and last replication date come from the member itself.
      GroupMemberLibraryStatusEntity statusEntity = memberLibraryStatusRepository.findByMemberId(memberEntity.getId());

      StatusTypes.Info info = new StatusTypes.Info();
      info.setReplicationGroupId(memberEntity.getGroupId().toString());
      info.setReplicationGroupMemberId(memberEntity.getId().toString());

      //Note: status.library_id column in the DB is NULLable,
      //and if it is null in DB, then getLibraryId will return null.
      //In this case set library ID string as null and continue,
      //do not fail the API
      if(statusEntity.getLibraryId() != null ){
         info.setLibraryId( statusEntity.getLibraryId().toString() );
      }

      info.setIsMaster( memberEntity.isMaster() );
      info.setLastReplication( memberEntity.getLastReplicationDate() );
      // The state is mapped by enum constant name; a stored state with no same-named constant in
      // StatusTypes.Info.State makes valueOf throw IllegalArgumentException.
      info.setState( StatusTypes.Info.State.valueOf( statusEntity.getState().toString() ) );
      info.setError( statusEntity.getReplicaError() );
      return info;
   }
}
