/*
 * Dispatches creation of a replication group member to one of two child activities, chosen by the
 * member type in the spec. phaseBegin picks the master or the replica branch. Each branch submits
 * its child activity to the injected executor, registers the returned future under its own key and
 * moves to a completion phase that reads that future back. The completion phase finishes the task
 * with the child's result, the member id. If the child failed, it logs the failure and finishes
 * with the cause taken from the ExecutionException.
 */
package com.vmware.cl.activities.replication;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.contentinternal.replication.group.MemberTypes;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CacheResult
public class CreateGroupMemberActivity extends SimpleTaskActivity<String> {
   /**
    * Shared handle through which each phase names the next phase to run, as in every return of
    * PHASES.phaseX() below.
    */
   private static final CreateGroupMemberActivity PHASES = Phases.of(CreateGroupMemberActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(CreateGroupMemberActivity.class);

   /**
    * Each key must match between registerFuture in a submitting phase and getFutureResult in its
    * completion phase; the master and replica branches use separate keys so neither reads the
    * other's future.
    */
   private static final String REPLICA_CREATION_FUTURE = "replica_member_creation_future";

   private static final String MASTER_CREATION_FUTURE = "master_member_creation_future";

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   private MemberTypes.CreateSpec createSpec;

   public CreateGroupMemberActivity() {
   }

   public CreateGroupMemberActivity(String handle, MemberTypes.CreateSpec createSpec) {
      super(handle, ClsIdUtils.generateId().toString(), "com.vmware.content.replication.group.member.Create", null);
      this.createSpec = createSpec;
   }

   @Override
   public Phase phaseBegin() {
      // Any type other than MASTER takes the replica branch, and so does a null type, because
      // MASTER.equals(null) is false.
      if (MemberTypes.Type.MASTER.equals(createSpec.getType())) {
         // create a master member
         return PHASES.phaseCreateMasterMember();
      } else {
         // create a replica member
         return PHASES.phaseCreateReplicaMember();
      }
   }

   public Phase phaseCreateMasterMember() {
      logger.debug("Creating a master member in group {} with parameter master library ID: {}.",
                   createSpec.getReplicationGroupId(), createSpec.getLibraryId());

      CreateMasterGroupMemberActivity activity = new CreateMasterGroupMemberActivity(createSpec);
      ListenableFuture<String> future = simpleExecutor.submit(activity);
      // Registering under MASTER_CREATION_FUTURE is what lets phaseCreateMasterMemberCompletion
      // retrieve this child's outcome; the next phase returned is that completion phase.
      registerFuture(MASTER_CREATION_FUTURE, future);

      return PHASES.phaseCreateMasterMemberCompletion();
   }

   public Phase phaseCreateMasterMemberCompletion() {
      String masterMemberId;
      try {
         // The master child finishes with its own entity id, so that id becomes this task's
         // result.
         masterMemberId = getFutureResult(MASTER_CREATION_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Failed to create master member with parameter master library {} in group {}.",
                      createSpec.getLibraryId(), createSpec.getReplicationGroupId());
         // The task finishes with what ExceptionUtils.unwrap extracts from the ExecutionException,
         // so a failed child fails this task instead of yielding an id.
         return finish(ExceptionUtils.unwrap(e));
      }

      return finish(masterMemberId);
   }

   public Phase phaseCreateReplicaMember() {
      logger.debug("Creating a replica member in group {} with parameters: CLS endpoint: {}, storage locations: {}.",
                   createSpec.getReplicationGroupId(), createSpec.getClsEndpoint(), createSpec.getStorageLocations());
      CreateReplicaGroupMemberActivity activity = new CreateReplicaGroupMemberActivity(createSpec);
      ListenableFuture<String> future = simpleExecutor.submit(activity);
      // Same pattern as the master branch, but keyed by REPLICA_CREATION_FUTURE, which the replica
      // completion phase reads.
      registerFuture(REPLICA_CREATION_FUTURE, future);

      return PHASES.phaseCreateReplicaMemberCompletion();
   }

   public Phase phaseCreateReplicaMemberCompletion() {
      String replicaId;
      try {
         replicaId = getFutureResult(REPLICA_CREATION_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Failed to create replica member in group {} with parameters: CLS endpoint: {}, storage " +
                      "locations: {}.", createSpec.getReplicationGroupId(), createSpec.getClsEndpoint(),
                      createSpec.getStorageLocations());
         // The log line reports only the spec values, not the cause; the unwrapped cause is
         // carried as the task's failure.
         return finish(ExceptionUtils.unwrap(e));
      }

      return finish(replicaId);
   }
}
