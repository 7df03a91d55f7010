package com.vmware.cl.activities.replication;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.DeleteLibraryActivity;
import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.model.replication.GroupMemberStorageEntity;
import com.vmware.cl.repositories.replication.GroupMemberLibraryStatusRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.repositories.replication.GroupMemberStorageRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.replication.GroupMemberLibraryStateValidator;
import com.vmware.cl.validators.replication.GroupMemberValidator;
import com.vmware.contentinternal.replication.group.library.StatusTypes.Info.State.Values;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity that deletes master group member from a replication group. Calls the delete library activity to delete the
 * master library. After the master library is deleted, the related library status entity is deleted as well. Finally
 * the member's storage locations and the member itself are deleted.
 */
public class DeleteMasterGroupMemberActivity extends SimpleTaskActivity<Void> {

   private static final DeleteMasterGroupMemberActivity PHASES = Phases.of(DeleteMasterGroupMemberActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(DeleteMasterGroupMemberActivity.class);

   /**
    * Activity handle prefix for this activity.
    */
   private static final String ACTIVITY_HANDLE_PREFIX = "group:master:member:delete:";

   /**
    * The name of the future for deleting the master library.
    */
   private static final String LIBRARY_DELETION_FUTURE = "master-library-deletion-future";

   @Autowired
   private GroupMemberValidator memberValidator;

   @Autowired
   private GroupMemberLibraryStateValidator libraryStateValidator;

   @Autowired
   private GroupMemberRepository memberRepository;

   @Autowired
   private GroupMemberStorageRepository memberStorageRepository;

   @Autowired
   private GroupMemberLibraryStatusRepository memberStatusRepository;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   /**
    * URI of the master member for this activity.
    */
   private URI memberId;

   private GroupMemberEntity memberEntity;
   private GroupMemberLibraryStatusEntity statusEntity;

   /**
    * Creates a new instance of {@link DeleteMasterGroupMemberActivity}.
    */
   public DeleteMasterGroupMemberActivity() {
   }

   /**
    * Creates a new instance of {@link DeleteMasterGroupMemberActivity}.
    *
    * @param memberId the URI of the master member to delete.
    */
   public DeleteMasterGroupMemberActivity(URI memberId) {
      // The handle is built from ACTIVITY_HANDLE_PREFIX followed by the member ID.
      super(ClsIdUtils.generateUniqueActivityHandle(new StringBuilder(ACTIVITY_HANDLE_PREFIX).append(memberId).toString()), memberId, "com.vmware.content.replication.group.member.master.Delete", null);
      this.memberId = memberId;
   }

   @Override
   public Phase phaseBegin() {
      // Check if the member exists.
      memberEntity = memberValidator.checkMemberExists(memberId.toString());
      // Checked only when assertions are enabled; otherwise a non-master member is processed the
      // same way.
      assert memberEntity.isMaster();
      // May return null, which routes straight to storage and member deletion.
      statusEntity = libraryStateValidator.validateForMasterDelete(memberId, memberEntity.getGroupId());

      // If there is no status, skip the library and just delete the member's storage locations and the member.
      if (statusEntity == null) {
         logger.debug("Skipping master library and status for member {} in group {}. Could not find status information.", memberId, memberEntity.getGroupId());
         // On this path the master library itself is not deleted.
         return PHASES.phaseDeleteMemberStorageLocations();
      }
      return PHASES.phaseUpdateMemberLibraryStatus();
   }

   public Phase phaseUpdateMemberLibraryStatus() {
      // Set the member status to 'DELETING'.
      logger.debug("Setting member library status to {} for master member {} in group {}. CLS endpoint: {}.", Values.DELETING, memberId, memberEntity.getGroupId(),
            memberEntity.getClsEndpoint());
      // DELETING is saved before the library deletion starts, so a failure replaces it with
      // FAILED_DELETION.
      statusEntity.setState(Values.DELETING);
      memberStatusRepository.save(statusEntity);

      return PHASES.phaseDeleteMasterLibrary();
   }

   public Phase phaseDeleteMasterLibrary() {
      // Schedule library deletion via DeleteLibraryActivity activity.
      DeleteLibraryActivity activity = new DeleteLibraryActivity(ClsIdUtils.generateActivityHandle(), memberEntity.getMasterLibraryId(), null);

      // Submit the deletion task to the executor.
      ListenableFuture<Void> future = simpleExecutor.submit(activity);
      registerFuture(LIBRARY_DELETION_FUTURE, future);

      return PHASES.phaseDeleteMasterLibraryCompletion();
   }

   public Phase phaseDeleteMasterLibraryCompletion() {
      try {
         // Throws ExecutionException when the library deletion failed.
         getFutureResult(LIBRARY_DELETION_FUTURE);
         // If deleting of the library was successful, delete the status as well.
         deleteMemberStatus();
      } catch (ExecutionException e) {
         Throwable t = ExceptionUtils.unwrap(e);
         // A library that is not found is not treated as a failure.
         if (!(t instanceof NotFound)) {
            logger.error("Could not delete master library {} for master member {} in group {}.", memberEntity.getMasterLibraryId(), memberId, memberEntity.getGroupId());
            // Failure so we update the target status entry that it is failed with the error.
            statusEntity.setState(Values.FAILED_DELETION);
            statusEntity.setReplicaError(t.toString());
            memberStatusRepository.save(statusEntity);
            // Stops here, so the member and its storage locations remain, with the status left as
            // FAILED_DELETION.
            return finish(t);
         } else {
            logger.debug("Master Library {} was not found, Skipping library deletion. Member ID: {}, group ID: {}.", memberEntity.getMasterLibraryId(), memberId,
                  memberEntity.getGroupId());
            // NotFound counts as already deleted, and the flow continues as on success.
            deleteMemberStatus();
         }
      }
      return PHASES.phaseDeleteMemberStorageLocations();
   }

   public Phase phaseDeleteMemberStorageLocations() {
      // Delete the member storage.
      logger.debug("Deleting storage locations for master member {} in group {}.", memberId, memberEntity.getGroupId());
      // Storage locations are removed one by one before the member row, which is deleted in the
      // next phase.
      for (GroupMemberStorageEntity memberStorageEntity : memberEntity.getStorageEntities()) {
         memberStorageRepository.delete(memberStorageEntity.getId());
      }
      return PHASES.phaseDeleteMember();
   }

   public Phase phaseDeleteMember() {
      // The last step, reached only after the library and status were deleted or skipped.
      memberRepository.delete(memberId);
      return finish();
   }

   /**
    * Performs just delete for the member library status entity.
    */
   private void deleteMemberStatus() {
      // Finally delete status entry.
      logger.debug("Deleting status information for member {} in group {}.", memberEntity.getId(), memberEntity.getGroupId());
      // Looked up by member ID rather than reusing statusEntity, which is null on the path that
      // skips the library.
      URI memberStatusId = memberStatusRepository.findIdByMemberId(memberEntity.getId());

      // The status entry may be missing.
      if (memberStatusId != null) {
         memberStatusRepository.delete(memberStatusId);
      }
   }
}
