/*
 * Creates a replica member of a replication group in three steps. phaseBegin requires the group to
 * already have a master member and raises InvalidArgument otherwise. The next phase saves, in one
 * repository call keyed by this activity's entity id, the member with the spec's CLS endpoint, one
 * storage entity per requested storage location and a status in PRE_CREATION. A
 * CreateReplicaLibraryActivity is then submitted for that member id. The task finishes with the
 * member id, or with the unwrapped failure of the library creation.
 */
package com.vmware.cl.activities.replication;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.model.replication.GroupMemberStorageEntity;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepositoryUtil;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.contentinternal.library.Storage;
import com.vmware.contentinternal.replication.group.MemberTypes;
import com.vmware.contentinternal.replication.group.library.StatusTypes;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CreateReplicaGroupMemberActivity extends SimpleTaskActivity<String> {
   private static final CreateReplicaGroupMemberActivity PHASES =
         Phases.of(CreateReplicaGroupMemberActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(CreateReplicaGroupMemberActivity.class);

   /**
    * The child's handle is built from this prefix followed by the member's entity id, tying each
    * replica library creation to its member.
    */
   private static final String ACTIVITY_HANDLE_PREFIX = "group:member:replica:lib:";

   private static final String CREATE_LIBRARY_FUTURE = "create-replica-library";

   @Autowired
   private GroupMemberRepository memberRepository;

   @Autowired
   private GroupMemberRepositoryUtil memberRepositoryUtil;

   @Autowired
   SimpleActivityExecutor simpleExecutor;

   private MemberTypes.CreateSpec createSpec;

   public CreateReplicaGroupMemberActivity() {
   }

   public CreateReplicaGroupMemberActivity(MemberTypes.CreateSpec createSpec) {
      // The entity id generated here serves as the member id when the rows are saved, as the input
      // to the library child and as the task result.
      super(ClsIdUtils.generateUniqueClientToken(), ClsIdUtils.generateId(),
            "com.vmware.content.replication.group.member.replica.Create", null);
      this.createSpec = createSpec;
   }

   @Override
   public Phase phaseBegin() {
      // The group id string is parsed with URI.create, so a malformed id throws before any lookup
      // result is checked.
      GroupMemberEntity masterMember =
         memberRepository.findMasterMemberByGroupId(URI.create(createSpec.getReplicationGroupId()));
      // The master check comes before any write, so a group without a master gets no replica rows
      // and the task fails with InvalidArgument.
      if (masterMember == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
                                      MessageKeys.group_does_not_have_master, createSpec.getReplicationGroupId());
      }
      return PHASES.phaseCreateReplicaMemberDbInfo();
   }

   public Phase phaseCreateReplicaMemberDbInfo() {
      logger.debug("Creating replica member entity and its associated storage and status in group {}. CLS endpoint:" +
                   " {}, storage: {}.", createSpec.getReplicationGroupId(), createSpec.getClsEndpoint(),
                   createSpec.getStorageLocations());

      assert MemberTypes.Type.REPLICA.equals(createSpec.getType());
      // The storage list is taken straight from the spec and presized to its length. Each location
      // becomes one member storage entity with a fresh id and only its storage URI.
      List<GroupMemberStorageEntity> storageEntities = new ArrayList<>(createSpec.getStorageLocations().size());
      for (Storage storage : createSpec.getStorageLocations()) {
         GroupMemberStorageEntity storageEntity = new GroupMemberStorageEntity();
         storageEntity.setId(ClsIdUtils.generateId());
         storageEntity.setStorageUri(storage.getStorageUri());
         storageEntities.add(storageEntity);
      }
      GroupMemberLibraryStatusEntity memberLibraryStatusEntity = new GroupMemberLibraryStatusEntity();
      memberLibraryStatusEntity.setId(ClsIdUtils.generateActivityHandle());
      memberLibraryStatusEntity.setMemberId(getEntityIdAsUri());
      // The state is PRE_CREATION rather than the master's CREATED because the replica library is
      // only created in a later phase; no library id is set on this status.
      memberLibraryStatusEntity.setState(StatusTypes.Info.State.Values.PRE_CREATION);

      // The flag false and the null library id, with the spec's CLS endpoint, mark this as a
      // replica member in contrast to the master call.
      memberRepositoryUtil.saveMemberAndStorageAndStatus(getEntityIdAsUri(),
                                                         URI.create(createSpec.getReplicationGroupId()),
                                                         false, null, createSpec.getClsEndpoint(), storageEntities,
                                                         memberLibraryStatusEntity);
      return PHASES.phaseCreateReplicaLibrary();
   }

   public Phase phaseCreateReplicaLibrary() {
      // The child is given only this member's entity URI, not the spec, and is submitted only
      // after the member rows were saved in the previous phase.
      CreateReplicaLibraryActivity activity =
         new CreateReplicaLibraryActivity(
            ClsIdUtils.generateUniqueActivityHandle(new StringBuilder(ACTIVITY_HANDLE_PREFIX).append(getEntityId())
                                                       .toString()), getEntityIdAsUri());

      // The library child yields Void, so its future signals only success or failure.
      ListenableFuture<Void> future = simpleExecutor.submit(activity);
      registerFuture(CREATE_LIBRARY_FUTURE, future);
      return PHASES.phaseCreateReplicaLibraryCompletion();
   }

   public Phase phaseCreateReplicaLibraryCompletion() {
      try {
         getFutureResult(CREATE_LIBRARY_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Failed to create replica library for replica member {} in group {}. CLS endpoint: {}.",
                      getEntityId(), createSpec.getReplicationGroupId(), createSpec.getClsEndpoint());
         return finish(ExceptionUtils.unwrap(e));
      }
      // On success the result is this activity's own entity id, the replica member id, since the
      // library child returns nothing.
      return finish(getEntityId());
   }
}
