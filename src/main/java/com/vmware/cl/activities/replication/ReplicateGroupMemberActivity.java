/*
 * Syncs a replica member's subscribed library on the member's CLS endpoint, through chained
 * phases. phaseBegin validates the member and finishes at once for a master member; otherwise it
 * loads the library status, which phaseUpdateReplicationInfo marks REPLICATING with the last
 * replication date stamped. The sync call is then submitted to a shared executor, and the
 * completion phase reads its future to record REPLICATED or FAILED_REPLICATION with the error
 * text. memberEntity and statusEntity are set in phaseBegin and shared by later phases and the
 * background task, so phaseBegin must run first.
 */
package com.vmware.cl.activities.replication;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.repositories.replication.GroupMemberLibraryStatusRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepositoryUtil;
import com.vmware.cl.utils.ClsClient;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.replication.GroupMemberLibraryStateValidator;
import com.vmware.cl.validators.replication.GroupMemberValidator;
import com.vmware.content.SubscribedLibrary;
import com.vmware.contentinternal.replication.group.library.StatusTypes;
import com.vmware.vapi.client.exception.ConnectionException;
import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity for syncing the replica library of a replica group member.
 */
public class ReplicateGroupMemberActivity extends SimpleTaskActivity<Void> {

   /**
    * Each phase method returns a call on this object to name the phase that runs next.
    */
   private static final ReplicateGroupMemberActivity PHASES = Phases.of(ReplicateGroupMemberActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(ReplicateGroupMemberActivity.class);

   /**
    * Joined with the member ID to build the activity handle for this member's replication.
    */
   private static final String CLIENT_TOKEN_PREFIX = "group:member:replicate:";

   /**
    * Key linking the future registered in phaseReplicateMemberLibrary to the lookup in
    * phaseReplicateMemberLibraryCompletion.
    */
   private static final String REPLICATE_LIBRARY_FUTURE = "replicate-member-library-future";

   @Autowired GroupMemberValidator memberValidator;
   @Autowired private GroupMemberLibraryStateValidator libraryStateValidator;
   @Autowired SimpleActivityExecutor simpleExecutor;
   @Autowired GroupMemberLibraryStatusRepository libraryStatusRepository;
   @Autowired GroupMemberRepositoryUtil memberRepositoryUtil;

   @Autowired
   @Qualifier("replicationGroupThreadPoolExecutor")
   private ExecutorService executorService;

   /**
    * Set only by the URI constructor; phaseBegin dereferences it.
    */
   private URI memberId;

   private GroupMemberEntity memberEntity;
   private GroupMemberLibraryStatusEntity statusEntity;

   public ReplicateGroupMemberActivity() {
   }

   public ReplicateGroupMemberActivity(URI memberId) {
      super(ClsIdUtils.generateUniqueActivityHandle(CLIENT_TOKEN_PREFIX + memberId),
            memberId,
            "com.vmware.content.replication.group.member.replicate",
            null);
      this.memberId = memberId;
   }

   @Override
   public Phase phaseBegin() {
      // Validate the member exists
      memberEntity = memberValidator.checkMemberExists(memberId.toString());
      // A master member ends the activity successfully with no status change and no remote call.
      if (memberEntity.isMaster()) {
         logger.debug("Ignoring replicate operation for master member {} in group {}.", memberId, memberEntity.getGroupId());
         return finish();
      }

      //Set the library status for the member
      statusEntity = libraryStateValidator.vadliateForReplicate(memberId, memberEntity.getGroupId());
      return PHASES.phaseUpdateReplicationInfo();
   }

   public Phase phaseUpdateReplicationInfo() {
      logger.debug("Updating replica member library status to {} and setting last replication date for member {} in group {}. CLS endpoint: {}.",
            StatusTypes.Info.State.Values.REPLICATING, memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());
      statusEntity.setState(StatusTypes.Info.State.Values.REPLICATING);
      // Clear out any replica errors left over from previously failed replication
      statusEntity.setReplicaError(null);
      // The date is stamped when replication starts, so it is stored even if the sync later fails.
      Calendar lastReplicationDate = Calendar.getInstance();
      memberEntity.setLastReplicationDate(lastReplicationDate);
      // The member's new date and the REPLICATING status are saved in one call, before the remote
      // sync is submitted.
      memberRepositoryUtil.updateMemberEntityAndLibraryStatus(memberEntity, statusEntity);
      return PHASES.phaseReplicateMemberLibrary();
   }

   public Phase phaseReplicateMemberLibrary() {
      logger.debug("Replicating member library {} for replica member {} in group {}. CLS endpoint: {}",
            statusEntity.getLibraryId(), memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());

      // Runs on an executor thread and reads memberEntity and statusEntity, which no phase changes
      // before the completion phase.
      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            String clsEndpoint = memberEntity.getClsEndpoint().toString();
            ClsClient clsClient = new ClsClient(clsEndpoint);
            SubscribedLibrary subscribedLibraryStub = clsClient.getService(SubscribedLibrary.class);

            try {
               // Only ConnectionException and TransportProtocolException are turned into a
               // ResourceInaccessible error naming the endpoint; any other exception leaves the
               // task unchanged.
               subscribedLibraryStub.sync(statusEntity.getLibraryId().toString());
               return null;
            } catch (ConnectionException e) {
               logger.error("Failed to replicate content to replica library {} for replica member {} in group {}. CLS endpoint: {}.",
                     statusEntity.getLibraryId(), memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());
               throw VapiErrorBuilder.build(ResourceInaccessible.class,
                     MessageKeys.connection_to_cls_endpoint_failed,
                     clsEndpoint);
            } catch (TransportProtocolException e) {
               logger.error("Failed to replicate content to replica library {} for replica member {} in group {}. CLS endpoint: {}.",
                     statusEntity.getLibraryId(), memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());
               throw VapiErrorBuilder.build(ResourceInaccessible.class,
                     MessageKeys.connection_to_cls_endpoint_failed,
                     clsEndpoint);
            }
         }
      };

      Future<Void> future = executorService.submit(task);
      // Registered so that the completion phase can fetch this result by key.
      registerFuture(REPLICATE_LIBRARY_FUTURE, future);

      return PHASES.phaseReplicateMemberLibraryCompletion();
   }

   public Phase phaseReplicateMemberLibraryCompletion() {
      try {
         // An exception thrown by the task surfaces here as an ExecutionException;
         // ExceptionUtils.unwrap recovers its cause, such as the ResourceInaccessible built in the
         // task.
         getFutureResult(REPLICATE_LIBRARY_FUTURE);
         statusEntity.setState(StatusTypes.Info.State.Values.REPLICATED);
         // Only the status row is saved; the member entity was already saved with its date in
         // phaseUpdateReplicationInfo.
         libraryStatusRepository.save(statusEntity);
      } catch (ExecutionException e) {
         logger.error("Failed to replicate library {} for member {} in group {}. CLS endpoint: {}",
               statusEntity.getLibraryId(), memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());
         statusEntity.setState(StatusTypes.Info.State.Values.FAILED_REPLICATION);
         statusEntity.setReplicaError(ExceptionUtils.unwrap(e).toString());
         libraryStatusRepository.save(statusEntity);
         // The activity ends with the unwrapped cause, after the same cause's text has been stored
         // as the replica error.
         return finish(ExceptionUtils.unwrap(e));
      }
      return finish();
   }

}
