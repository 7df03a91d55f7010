/*
 * Deletes a replica member of a replication group, together with its replica library on the
 * member's CLS endpoint, its library status row, its storage location rows and finally the member
 * row. Each phase returns the next one through PHASES, so work runs as a chain: phaseBegin picks
 * an entry point, the remote library deletion runs on a shared executor, and a later phase reads
 * its result. phaseBegin fills memberEntity and statusEntity, which every later phase and the
 * background task read, so it must run first. A remote NotFound counts as already deleted; any
 * other remote failure records FAILED_DELETION and ends the activity with that error, leaving the
 * storage and member rows in place.
 */
package com.vmware.cl.activities.replication;

import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.model.replication.GroupMemberStorageEntity;
import com.vmware.cl.repositories.replication.GroupMemberLibraryStatusRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.repositories.replication.GroupMemberStorageRepository;
import com.vmware.cl.utils.ClsClient;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.replication.GroupMemberLibraryStateValidator;
import com.vmware.cl.validators.replication.GroupMemberValidator;
import com.vmware.content.SubscribedLibrary;
import com.vmware.contentinternal.replication.group.library.StatusTypes;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Activity used to delete a replica member together with its replica library,
 * library status and storage locations
 */

public class DeleteReplicaMemberActivity extends SimpleTaskActivity<Void> {

   /**
    * Each phase method returns a call on this object to name the phase that runs next.
    */
   private static final DeleteReplicaMemberActivity PHASES = Phases.of(DeleteReplicaMemberActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(DeleteReplicaMemberActivity.class);

   /**
    * Joined with the member ID to build the activity handle, so the handle is tied to the member
    * being deleted.
    */
   private static final String ACTIVITY_HANDLE_PREFIX = "group:replica:member:delete:";

   /**
    * Key that links the future registered in phaseDeleteReplicaLibrary to the lookup in
    * phaseReplicaLibraryDeletionCompletion; both must use the same key.
    */
   private static final String LIBRARY_DELETION_FUTURE = "replica-library-deletion-future";

   @Autowired private GroupMemberRepository memberRepository;
   @Autowired private GroupMemberStorageRepository memberStorageRepository;
   @Autowired private GroupMemberLibraryStatusRepository memberStatusRepository;

   @Autowired private GroupMemberValidator memberValidator;
   @Autowired private GroupMemberLibraryStateValidator libraryStateValidator;

   @Autowired
   @Qualifier("replicationGroupThreadPoolExecutor")
   private ExecutorService executorService;

   /**
    * Set only by the URI constructor; the no-argument constructor leaves it null.
    */
   private URI memberId;
   private GroupMemberEntity memberEntity;
   /**
    * Stays null when the validator finds no status row, which tells phaseBegin that no replica
    * library was created.
    */
   private GroupMemberLibraryStatusEntity statusEntity;

   public DeleteReplicaMemberActivity() {
   }

   public DeleteReplicaMemberActivity(URI memberId) {
      // The member ID is also passed as the entity ID, so getEntityId in phaseBegin and memberId
      // refer to the same member.
      super(ClsIdUtils.generateUniqueActivityHandle(ACTIVITY_HANDLE_PREFIX + memberId),
            memberId,
            "com.vmware.content.replication.group.member.replica.Delete",
            null);
      this.memberId = memberId;
   }

   @Override
   public Phase phaseBegin() {
      // Validate the member exists
      memberEntity = memberValidator.checkMemberExists(getEntityId());
      // Set the library status for the member
      statusEntity = libraryStateValidator.validateForReplicaDelete(memberId, memberEntity.getGroupId());

      // If status is null library was not created, skip library deletion
      if (statusEntity == null) {
         // With no status row there is neither a library nor a status to remove, so deletion
         // starts at the storage locations.
         logger.debug("Skipping replica member library and status deletion for member {} in group {}. Replica library ID is null.",
               memberId, memberEntity.getGroupId());
         return PHASES.phaseDeleteMemberStorageLocations();
      }

      // Skip library deletion if library ID is null
      if (statusEntity.getLibraryId() == null) {
         logger.debug("Skipping replica member library deletion for member {} in group {}. Replica library ID is null.",
               memberId, memberEntity.getGroupId());
         // A status row exists but no library was ever assigned, so only the status row needs
         // removing.
         return PHASES.phaseDeleteMemberStatus();
      }

      // Both a status row and a library exist, so the full path runs: mark DELETING, delete
      // remotely, then clean up rows.
      return PHASES.phaseUpdateMemberLibraryStatus();
   }

   public Phase phaseUpdateMemberLibraryStatus() {
      logger.debug("Setting replica member library status to {} for member {} in group {}. CLS endpoint: {}.",
            StatusTypes.Info.State.Values.DELETING, memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());
      statusEntity.setState(StatusTypes.Info.State.Values.DELETING);
      // Saved before the remote call is submitted, so DELETING is stored for the whole time the
      // deletion is running.
      memberStatusRepository.save(statusEntity);
      return PHASES.phaseDeleteReplicaLibrary();
   }

   public Phase phaseDeleteReplicaLibrary() {
      logger.debug("Deleting replica library {} for member {} in group {}. CLS endpoint: {}.",
            statusEntity.getLibraryId(), memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());
      // Runs on an executor thread and reads memberEntity and statusEntity; no phase changes them
      // between submission and the completion phase.
      Callable<Void> task = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            ClsClient clsClient = new ClsClient(memberEntity.getClsEndpoint().toString());
            SubscribedLibrary subscribedLibraryStub = clsClient.getService(SubscribedLibrary.class);
            subscribedLibraryStub.delete(statusEntity.getLibraryId().toString());
            return null;
         }
      };

      Future<Void> future = executorService.submit(task);
      // Registered so that the completion phase can fetch this result by key.
      registerFuture(LIBRARY_DELETION_FUTURE, future);
      return PHASES.phaseReplicaLibraryDeletionCompletion();
   }

   public Phase phaseReplicaLibraryDeletionCompletion() {
      try {
         // Rethrows whatever the background task threw; ExceptionUtils.unwrap then recovers the
         // underlying cause, which decides the branch below.
         getFutureResult(LIBRARY_DELETION_FUTURE);
         deleteMemberStatus();
      } catch (Exception e) {
         Throwable t = ExceptionUtils.unwrap(e);
         // Any error other than NotFound marks the status FAILED_DELETION, stores the error text,
         // and ends the activity without removing the member.
         if (!(t instanceof NotFound)) {
            logger.error("Could not delete replica library {} for member {} in group {}. CLS endpoint: {}.",
                  statusEntity.getLibraryId(), memberId, memberEntity.getGroupId(), memberEntity.getClsEndpoint());
            // Set the status to FAILED_DELETION
            statusEntity.setState(StatusTypes.Info.State.Values.FAILED_DELETION);
            statusEntity.setReplicaError(t.toString());
            memberStatusRepository.save(statusEntity);
            // Returning here skips the storage location and member phases, so the member and its
            // status stay for a later retry.
            return finish(t);
         } else {
            logger.debug("Replica Library {} was not found, skipping library deletion. Member ID: {}, group ID: {}.",
                  statusEntity.getLibraryId(), memberId, memberEntity.getGroupId());
         }
         // If library was not found delete the member status
         deleteMemberStatus();
      }
      // Reached after a successful deletion or a NotFound; in both cases the status row has
      // already been removed.
      return PHASES.phaseDeleteMemberStorageLocations();
   }

   public Phase phaseDeleteMemberStatus() {
      deleteMemberStatus();
      return PHASES.phaseDeleteMemberStorageLocations();
   }

   public Phase phaseDeleteMemberStorageLocations() {
      logger.debug("Deleting storage locations for replica member {} in group {}.", memberId, memberEntity.getGroupId());
      // Uses the storage entities loaded with the member in phaseBegin; an empty collection
      // deletes nothing.
      for (GroupMemberStorageEntity memberStorageEntity : memberEntity.getStorageEntities()) {
         memberStorageRepository.delete(memberStorageEntity.getId());
      }
      return PHASES.phaseDeleteMember();
   }

   public Phase phaseDeleteMember() {
      logger.debug("Deleting replica member {} in group {}.", memberId, memberEntity.getGroupId());
      // Removed last, after the status and storage rows that refer to this member.
      memberRepository.delete(memberEntity.getId());
      return finish();
   }

   private void deleteMemberStatus() {
      logger.debug("Deleting status information for replica member {} in group {}.", memberId, memberEntity.getGroupId());
      // Looks the row up by member ID instead of using statusEntity; a null result means no row
      // exists, so the delete is skipped and a second call does nothing.
      URI memberStatusId = memberStatusRepository.findIdByMemberId(memberId);

      if (memberStatusId != null) {
         memberStatusRepository.delete(memberStatusId);
      }
   }

}
