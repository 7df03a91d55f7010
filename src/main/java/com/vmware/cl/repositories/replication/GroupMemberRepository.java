/*
 * Spring Data JPA repository for replication group members keyed by URI. It finds all members of a
 * group, as entities or as ids only, and finds the group's master member. The master lookups use
 * JPQL that filters on the master flag, while findAllByGroupId is derived from its method name.
 */
package com.vmware.cl.repositories.replication;

import com.vmware.cl.model.replication.GroupMemberEntity;

import java.net.URI;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Component;

@Component
public interface GroupMemberRepository extends JpaRepository<GroupMemberEntity, URI> {

   /**
    * Returns only the id of the group's member whose master flag is TRUE; the single URI result
    * type expects at most one such member per group.
    */
   @Query("SELECT groupMember.id FROM GroupMemberEntity groupMember WHERE groupMember.groupId = ?1 and groupMember.master is TRUE")
   URI findMasterMemberIdByGroupId(URI groupId);

   @Query("SELECT groupMember FROM GroupMemberEntity groupMember WHERE groupMember.groupId = ?1 and groupMember.master is TRUE")
   GroupMemberEntity findMasterMemberByGroupId(URI groupId);

   /**
    * Projection of ids only, so it avoids loading the full entities that findAllByGroupId returns.
    */
   @Query("SELECT groupMember.id FROM GroupMemberEntity groupMember WHERE groupMember.groupId = ?1")
   List<URI> findAllIdsByGroupId(URI groupId);

   List<GroupMemberEntity> findAllByGroupId(URI groupId);
}
