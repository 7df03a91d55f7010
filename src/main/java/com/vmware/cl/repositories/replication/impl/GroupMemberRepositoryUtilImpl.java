/*
 * Writes a replication group member, its storage rows and its library status within one Spring
 * transaction, and updates a member with its status the same way. The new member is saved and
 * flushed first, so a constraint failure on it surfaces at once as an InvalidArgument error before
 * any storage or status row is written. Each storage row is then linked to that saved member
 * before it is stored.
 */
package com.vmware.cl.repositories.replication.impl;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.model.replication.GroupMemberStorageEntity;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.replication.GroupMemberLibraryStatusRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepositoryUtil;
import com.vmware.cl.repositories.replication.GroupMemberStorageRepository;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.List;

import org.hibernate.exception.ConstraintViolationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class GroupMemberRepositoryUtilImpl implements GroupMemberRepositoryUtil {
   @Autowired
   GroupMemberRepository memberRepository;

   @Autowired
   GroupMemberStorageRepository memberStorageRepository;

   @Autowired
   GroupMemberLibraryStatusRepository memberLibraryStatusRepository;

   @Autowired
   LibraryRepository libraryRepository;

   /**
    * The method declares no checked exceptions, so the thrown InvalidArgument is unchecked, and
    * Spring's default rollback on unchecked exceptions undoes every save made in this call.
    */
   @Override
   @Transactional
   public void saveMemberAndStorageAndStatus(URI memberId,
                                      URI replicationGroupId,
                                      boolean isMaster,
                                      URI masterLibraryId,
                                      URI clsEndpoint,
                                      List<GroupMemberStorageEntity> storageEntities,
                                      GroupMemberLibraryStatusEntity memberLibraryStatusEntity) {
      GroupMemberEntity memberEntity = new GroupMemberEntity();
      memberEntity.setId(memberId);
      memberEntity.setGroupId(replicationGroupId);
      memberEntity.setMaster(isMaster);

      // Null masterLibraryId or clsEndpoint is skipped, which leaves the field with whatever value
      // a new GroupMemberEntity starts with.
      if (masterLibraryId != null) {
         memberEntity.setMasterLibraryId(masterLibraryId);
      }

      if (clsEndpoint != null) {
         memberEntity.setClsEndpoint(clsEndpoint);
      }

      // saveAndFlush runs the insert now instead of at commit, so an integrity violation is raised
      // inside this try; with a plain save it could surface at commit, outside the catch. Both the
      // Hibernate and the Spring exception types are caught because the violation can arrive in
      // either form. Any such violation is reported with the master-already-exists key.
      try {
         memberRepository.saveAndFlush(memberEntity);
      } catch (ConstraintViolationException | DataIntegrityViolationException e) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
                                      MessageKeys.master_member_already_exists);
      }

      // Iterating a null storageEntities list throws NullPointerException, while an empty list
      // saves no storage rows; each entity gets the saved member as its owner before it is stored.
      for (GroupMemberStorageEntity storageEntity : storageEntities) {
         storageEntity.setGroupMember(memberEntity);
         memberStorageRepository.save(storageEntity);
      }
      memberLibraryStatusRepository.save(memberLibraryStatusEntity);
   }

   @Override
   @Transactional
   public void updateMemberEntityAndLibraryStatus(GroupMemberEntity memberEntity, GroupMemberLibraryStatusEntity statusEntity) {
      memberRepository.save(memberEntity);
      memberLibraryStatusRepository.save(statusEntity);
   }

}
