package com.vmware.cl.activities.replication;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.DeleteLibraryItemActivity;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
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
 * Activity that deletes a library item from the master library of a replication group. It checks that the item
 * exists and that its library is a master library, and then deletes the item via {@link DeleteLibraryItemActivity}.
 */
public class DeleteMasterReplicatedLibraryItemActivity extends SimpleTaskActivity<Void> {

   private static final DeleteMasterReplicatedLibraryItemActivity PHASES = Phases.of(DeleteMasterReplicatedLibraryItemActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(DeleteMasterReplicatedLibraryItemActivity.class);

   /**
    * Activity Handle prefix for deleting item in library.
    */
   private static final String DELETE_ITEM_HANDLE_PREFIX = "group:member:master:lib:item:";

   /**
    * The name of the future for deleting the item in the library.
    */
   private static final String DELETE_ITEM_FUTURE = "delete-item-future";

   @Autowired
   private LibraryItemValidator itemValidator;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   /**
    * libraryId and groupId are kept only for the log messages in the completion phase.
    */
   private URI libraryId;
   private URI groupId;

   /**
    * Creates a new instance of {@link DeleteMasterReplicatedLibraryItemActivity}.
    */
   public DeleteMasterReplicatedLibraryItemActivity() {
   }

   /**
    * Creates a new instance of {@link DeleteMasterReplicatedLibraryItemActivity}.
    *
    * @param libraryItemId the URI of the library item to delete.
    */
   public DeleteMasterReplicatedLibraryItemActivity(URI libraryItemId) {
      // The handle is built from DELETE_ITEM_HANDLE_PREFIX and the item ID. The item ID is also
      // the entity ID that getEntityId returns.
      super(ClsIdUtils.generateUniqueActivityHandle(new StringBuilder(DELETE_ITEM_HANDLE_PREFIX).append(libraryItemId.toString()).toString()), libraryItemId,
            "com.vmware.content.replication.group.library.item.Delete", null);
   }

   @Override
   public Phase phaseBegin() {
      // Throws if the item does not exist.
      LibraryItemModel itemModel = itemValidator.checkLibraryItemExists(getEntityId());
      // Throws unless the item's library is a master library; the returned entity supplies the
      // group ID.
      LibraryEntity libEntity = libraryValidator.checkLibraryIsMaster(itemModel.getLibraryId());
      libraryId = itemModel.getLibraryId();
      groupId = libEntity.getReplicationGroupId();

      logger.debug("Deleting library item {} in master library {} in group {}.", getEntityId(), libraryId, groupId);
      // Submit the library item delete.
      DeleteLibraryItemActivity activity = new DeleteLibraryItemActivity(getEntityIdAsUri());
      ListenableFuture<Void> future = simpleExecutor.submit(activity);
      registerFuture(DELETE_ITEM_FUTURE, future);
      return PHASES.phaseDeleteItemCompletion();
   }

   public Phase phaseDeleteItemCompletion() {
      try {
         getFutureResult(DELETE_ITEM_FUTURE);
      } catch (ExecutionException e) {
         Throwable t = ExceptionUtils.unwrap(e);
         // t follows the three placeholders, so SLF4J logs it as the exception with its stack
         // trace.
         logger.error("Failed to delete library item {} in master library {} in replication group {}.", getEntityId(), libraryId, groupId, t);
         // Unlike master member deletion, NotFound is not tolerated here; any failure fails this
         // activity.
         return finish(t);
      }

      return finish();
   }
}
