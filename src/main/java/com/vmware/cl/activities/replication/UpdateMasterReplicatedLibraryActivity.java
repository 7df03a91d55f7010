package com.vmware.cl.activities.replication;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.UpdateLibraryActivity;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.replication.util.ReplicatedLibraryUtil;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.LibraryModel;
import com.vmware.contentinternal.replication.group.LibraryTypes;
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
 * Activity class to update a master library
 */
public class UpdateMasterReplicatedLibraryActivity extends SimpleTaskActivity<Void> {

   /**
    * Proxy used only to name the next phase to run.
    */
   private static final UpdateMasterReplicatedLibraryActivity PHASES =
         Phases.of(UpdateMasterReplicatedLibraryActivity.class);
   private static final Logger logger =
         LoggerFactory.getLogger(UpdateMasterReplicatedLibraryActivity.class);

   /**
    * Key shared by phaseBegin and the completion phase; both must use the same string.
    */
   private static final String UPDATE_LIBRARY_FUTURE = "update-library-future";

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private ReplicatedLibraryUtil replicatedLibUtil;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   private LibraryTypes.UpdateSpec updateSpec;

   private URI replicationGroupId;


   /**
    * Blank Constructor.
    */
   public UpdateMasterReplicatedLibraryActivity() {
   }

   /**
    * Constructor.
    * @param libraryId Id of the master library to be updated.
    * @param updateSpec Details of the update to the replicated library.
    */
   public UpdateMasterReplicatedLibraryActivity(URI libraryId, LibraryTypes.UpdateSpec updateSpec) {
      super(ClsIdUtils.generateActivityHandle(),
            libraryId, // setTarget
            "com.vmware.content.replication.group.library.Update",
                  null);
      this.updateSpec = updateSpec;
   }

   /**
    * Validates that the library is a master library and kicks off its update.
    *
    * @return The next phase of the activity.
    */
   @Override
   public Phase phaseBegin() {
      // Existence is checked before the master check, so a missing library fails before its role
      // is tested.
      LibraryEntity libEntity = libraryValidator.checkLibraryExists(getEntityIdAsUri());

      libraryValidator.checkLibraryIsMaster(libEntity);

      // Kept in a field because the completion phase runs separately and logs this group id on
      // failure.
      replicationGroupId = libEntity.getReplicationGroupId();

      logger.debug("Updating the master library {} in replication group {}.", getEntityId(),
            replicationGroupId);

      LibraryModel updateSpecModel =
            replicatedLibUtil.convertUpdateSpecToLibraryModel(libEntity, updateSpec);

      // The library change itself is done by UpdateLibraryActivity; this activity only validates,
      // starts it and waits for its result.
      UpdateLibraryActivity activity =
            new UpdateLibraryActivity(getEntityIdAsUri(), updateSpecModel);

      ListenableFuture<Void> future = simpleExecutor.submit(activity);

      registerFuture(UPDATE_LIBRARY_FUTURE, future);

      return PHASES.phaseUpdateLibraryCompletion();
   }

   /**
    * Finishes the activity once the library update has completed or failed.
    *
    * @return The next phase of the activity.
    */
   public Phase phaseUpdateLibraryCompletion() {
      try {
         getFutureResult(UPDATE_LIBRARY_FUTURE);
      } catch (ExecutionException e) {
         // Unwrapped so the activity finishes with the update's own error rather than the executor
         // wrapper.
         Throwable t = ExceptionUtils.unwrap(e);
         logger.error("Failed to update master library {} in replication group {}.", getEntityId(),
               replicationGroupId, t);
         return finish(t);
      }

      return finish();
   }
}
