package com.vmware.cl.activities.replication;

import static com.vmware.cl.impl.MessageKeys.connection_to_cls_endpoint_failed;
import static com.vmware.cl.impl.MessageKeys.master_library_not_found;
import static com.vmware.vcde.util.vapi.VapiErrorBuilder.build;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.model.replication.GroupMemberStorageEntity;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.replication.GroupMemberLibraryStatusRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepositoryUtil;
import com.vmware.cl.utils.ClsClient;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.replication.GroupMemberValidator;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.contentinternal.replication.ReplicaLibrary;
import com.vmware.contentinternal.replication.group.library.StatusTypes.Info.State.Values;
import com.vmware.vapi.client.exception.ConnectionException;
import com.vmware.vapi.client.exception.TransportProtocolException;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity that creates a replica library at the CLS endpoint of a replica
 * member. The replica library is a subscribed library that uses the publish URL
 * of the group's master library as subscription URL.
 * <p>
 * The input to the activity is the replica member. That replica member has
 * information about which CLS host to contact (the "CLS endpoint") and the ID
 * of the group it belongs to. Its storage locations become the storage
 * backings of the replica library.
 * <p>
 * A single remote call is performed to create a replica library at the given
 * CLS endpoint.
 */
@CacheResult
public class CreateReplicaLibraryActivity extends SimpleTaskActivity<Void> {

   /**
    * Each phase names the next one by calling it on this instance, for example phaseBegin returns
    * PHASES.phaseCreateReplicaLibrary().
    */
   private static final CreateReplicaLibraryActivity PHASES = Phases.of(CreateReplicaLibraryActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(CreateReplicaLibraryActivity.class);

   /**
    * Prefix of the activity handle passed to the remote replica library
    * creation call. The handle is built from this prefix and the replica
    * member ID.
    */
   private static final String CLIENT_TOKEN_PREFIX = "group:member:remote:replica:lib:";

   /**
    * Name of the replica library creation future which is registered when the
    * remote call is scheduled, and which is resumed in the last phase to
    * obtain the ID of the created replica library.
    */
   private static final String REPLICA_LIBRARY_CREATION_FUTURE = "replica-library-creation-future";

   @Autowired
   GroupMemberRepository memberRepository;

   @Autowired
   GroupMemberValidator memberValidator;

   @Autowired
   LibraryRepository libraryRepository;

   @Autowired
   GroupMemberLibraryStatusRepository memberStatusRepository;

   @Autowired
   GroupMemberRepositoryUtil memberRepositoryUtil;

   /**
    * Thread pool executor for scheduling the replica library creation call.
    */
   @Autowired
   @Qualifier("replicationGroupThreadPoolExecutor")
   private ExecutorService executorService;

   private URI memberId;
   /**
    * Set in phaseBegin and read by every later phase and by the remote task, so phaseBegin must
    * run first.
    */
   private GroupMemberEntity memberEntity;

   /**
    * Leaves memberId null, and phaseBegin calls memberId.toString().
    */
   public CreateReplicaLibraryActivity() {
   }

   /**
    * Constructor.
    *
    * @param clientToken the client token
    * @param memberId the URI of the replica library group member
    */
   public CreateReplicaLibraryActivity(URI clientToken, URI memberId) {
      // The activity's entity ID is the replica member ID.
      super(clientToken, memberId, "com.vmware.content.replication.group.member.replica.library.Create", null);
      this.memberId = memberId;
   }

   @Override
   public Phase phaseBegin() {
      // Check if the member still exists and get the entity.
      memberEntity = memberValidator.checkMemberExists(memberId.toString());

      // Set the status to 'CREATING' and clear any previous errors for this member.
      logger.debug("Updating replica library status to {} and clearing previous error for member {} in replication group {}.", Values.CREATING, memberId, memberEntity.getGroupId());
      // Assumes every replica member already has a status entry; the result is used without a null
      // check.
      GroupMemberLibraryStatusEntity memberStatusEntity = memberStatusRepository.findByMemberId(memberId);
      memberStatusEntity.setState(Values.CREATING);
      // Clears any error from an earlier FAILED_CREATION, so the CREATING state never carries an
      // old message.
      memberStatusEntity.setReplicaError(null);
      memberStatusRepository.save(memberStatusEntity);

      return PHASES.phaseCreateReplicaLibrary();
   }

   public Phase phaseCreateReplicaLibrary() {
      logger.debug("Scheduling creation of replica library for member {} in replication group {}. CLS endpoint: {}.",
            memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());
      // The spec is built on the activity thread before the task is submitted. A missing master
      // library is therefore thrown from this phase and not through the future, so it is
      // recorded as FAILED_CREATION here.
      final LibraryModel replicaLibraryCreateSpec;
      try {
         replicaLibraryCreateSpec = getCreateSpec();
      } catch (NotAllowedInCurrentState e) {
         GroupMemberLibraryStatusEntity statusEntity = memberStatusRepository.findByMemberId(memberId);
         statusEntity.setState(Values.FAILED_CREATION);
         statusEntity.setReplicaError(e.toString());
         memberStatusRepository.save(statusEntity);
         return finish(e);
      }

      Callable<String> task = new Callable<String>() {

         @Override
         public String call() throws Exception {
            // Runs on an executor thread, reading the memberEntity and memberId loaded by the
            // activity.
            String clsEndpoint = memberEntity.getClsEndpoint().toString();
            ClsClient clsClient = new ClsClient(clsEndpoint);

            // Stub for the remote replica library service.
            ReplicaLibrary replicaLibraryStub = clsClient.getService(ReplicaLibrary.class);
            String replicaLibraryId = null;

            try {
               // The handle is built from CLIENT_TOKEN_PREFIX followed by the member ID, for
               // example "group:member:remote:replica:lib:" + memberId, and passed through
               // generateUniqueActivityHandle.
               replicaLibraryId = replicaLibraryStub.create(
                  ClsIdUtils.generateUniqueActivityHandle(new StringBuilder(CLIENT_TOKEN_PREFIX)
                        .append(memberId.toString()).toString()).toString(),
                  replicaLibraryCreateSpec,
                  memberEntity.getGroupId().toString());
            } catch (ConnectionException e) {
               logger.error("Failed to create a replica library at CLS endpoint {} for replica member {} in replication group {}.",
                     clsEndpoint, memberId, memberEntity.getGroupId());
               // Connection and transport failures are both reported as ResourceInaccessible
               // naming the endpoint. Any other exception leaves the task unchanged and reaches
               // the completion phase through the future.
               throw build(ResourceInaccessible.class, connection_to_cls_endpoint_failed, clsEndpoint);
            } catch (TransportProtocolException e) {
               logger.error("Failed to create a replica library at CLS endpoint {} for replica member {} in replication group {}.",
                     clsEndpoint, memberId, memberEntity.getGroupId());
               throw build(ResourceInaccessible.class, connection_to_cls_endpoint_failed, clsEndpoint);
            }
            return replicaLibraryId;
         }
      };
      Future<String> future = executorService.submit(task);
      // The completion phase reads the result by this name, so the two must match.
      registerFuture(REPLICA_LIBRARY_CREATION_FUTURE, future);
      return PHASES.phaseCreateReplicaLibraryCompletion();
   }

   public Phase phaseCreateReplicaLibraryCompletion() {
      GroupMemberLibraryStatusEntity statusEntity = memberStatusRepository.findByMemberId(memberId);
      try {
         // A failure inside the task arrives here wrapped in ExecutionException.
         String replicaLibraryId = getFutureResult(REPLICA_LIBRARY_CREATION_FUTURE);

         // Success!
         statusEntity.setLibraryId(URI.create(replicaLibraryId));
         statusEntity.setState(Values.CREATED);
         // Set the last replication time of the replica's member entity.
         Calendar lastReplicationDate = Calendar.getInstance();
         // The last replication date is the time this phase ran, not the time of the remote call.
         memberEntity.setLastReplicationDate(lastReplicationDate);

         // Stores the member and the CREATED status through a single call.
         memberRepositoryUtil.updateMemberEntityAndLibraryStatus(memberEntity,
               statusEntity);

      } catch (ExecutionException e) {
         logger.error("Failed to create replica library for replica member {} in group {}. CLS endpoint: {}.", memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());

         // Failure so we update the target status entry that it is failed with the error.
         statusEntity.setState(Values.FAILED_CREATION);
         // Stores the unwrapped cause, not the ExecutionException wrapper, as the replica error
         // text.
         statusEntity.setReplicaError(ExceptionUtils.unwrap(e).toString());

         memberStatusRepository.save(statusEntity);
         // Fails the activity with the same cause that was stored in the status.
         return finish(ExceptionUtils.unwrap(e));
      }

      return finish();
   }

   private LibraryModel getCreateSpec() {
      // Get the master member entity and its library.
      GroupMemberEntity masterEntity = memberRepository.findMasterMemberByGroupId(memberEntity.getGroupId());
      // Relies on every group having a master member. The assert is checked only when assertions
      // are enabled; otherwise a null master fails on the next line.
      assert masterEntity != null;

      LibraryEntity masterLibrary = libraryRepository.findOne(masterEntity.getMasterLibraryId());
      if (masterLibrary == null) {
         logger.error("Failed to create replica library for replica member {} in group {} (CLS endpoint: {}). Could not find master library {} for master member {}.",
               memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint(), masterEntity.getMasterLibraryId(), masterEntity.getId());
         throw build(NotAllowedInCurrentState.class, master_library_not_found, masterEntity.getMasterLibraryId(), masterEntity.getId(), masterEntity.getGroupId());
      }

      logger.debug("Creating replica member library using master library publish URL {}. Replica member ID: {}, group ID {}. CLS endpoint: {}.",
            masterLibrary.getPublishUrl(), memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());

      // Subscription info.
      SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
      subscriptionInfo.setSubscriptionUrl(masterLibrary.getPublishUrl());
      // With automatic sync off the replica changes only when a sync is requested, and with
      // onDemand false a sync fetches item content, not only metadata.
      subscriptionInfo.setAutomaticSyncEnabled(false);
      subscriptionInfo.setOnDemand(false);
      subscriptionInfo.setAuthenticationMethod(SubscriptionInfo.AuthenticationMethod.NONE);

      // Make a list of storage backings for the replica member's storage locations.
      List<StorageBacking> storageBackings = new ArrayList<>(memberEntity.getStorageEntities().size());
      for (GroupMemberStorageEntity storage : memberEntity.getStorageEntities()) {
         storageBackings.add(StorageUtil.toStorageBacking(storage));
      }

      LibraryModel replicaLibraryCreateSpec = new LibraryModel();
      // The replica takes the master library's name and description.
      replicaLibraryCreateSpec.setName(masterLibrary.getName());
      replicaLibraryCreateSpec.setDescription(masterLibrary.getDescription());
      replicaLibraryCreateSpec.setType(LibraryModel.LibraryType.SUBSCRIBED);
      replicaLibraryCreateSpec.setSubscriptionInfo(subscriptionInfo);
      replicaLibraryCreateSpec.setStorageBackings(storageBackings);

      return replicaLibraryCreateSpec;
   }
}
