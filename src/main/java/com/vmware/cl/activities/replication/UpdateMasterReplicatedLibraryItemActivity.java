package com.vmware.cl.activities.replication;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.UpdateLibraryItemActivity;
import com.vmware.cl.converters.replication.ReplicatedItemUpdateSpecToItemModelConverter;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.replication.group.library.ItemTypes;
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
 * Activity class to update an item within a master library
 */
public class UpdateMasterReplicatedLibraryItemActivity extends SimpleTaskActivity<Void> {

   /**
    * Proxy used only to name the next phase to run.
    */
   private static UpdateMasterReplicatedLibraryItemActivity PHASES =
         Phases.of(UpdateMasterReplicatedLibraryItemActivity.class);
   private static final Logger logger =
         LoggerFactory.getLogger(UpdateMasterReplicatedLibraryItemActivity.class);

   /**
    * Key shared by phaseBegin and the completion phase; both must use the same string.
    */
   private static final String UPDATE_LIBRARY_ITEM_FUTURE = "update-library-item-future";

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private LibraryItemValidator itemValidator;

   @Autowired
   private ReplicatedItemUpdateSpecToItemModelConverter updateSpecToModelConverter;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   private ItemTypes.UpdateSpec specToUpdateItem;

   private URI libraryId;

   private URI groupId;

   /**
    * Blank Constructor.
    */
   public UpdateMasterReplicatedLibraryItemActivity() {
   }

   /**
    * Constructor.
    * @param libraryItemId Id of the item to be updated within the library.
    * @param updateSpec Details of the update to the item.
    */
   public UpdateMasterReplicatedLibraryItemActivity(URI libraryItemId, ItemTypes.UpdateSpec updateSpec) {
      super(ClsIdUtils.generateActivityHandle(),
            libraryItemId, // setTarget
            "com.vmware.content.replication.group.library.item.Update",
                  null);
      this.specToUpdateItem = updateSpec;
   }

   /**
    * Validates that the item's library is a master library and kicks off an update of the item.
    *
    * @return The next phase of the activity.
    */
   @Override
   public Phase phaseBegin() {
      // The item is checked first, because the library to validate comes from the item's record.
      LibraryItemModel itemModel = itemValidator.checkLibraryItemExists(getEntityId());

      // Fails if the item's library is not a master library; on success returns that library for
      // the group lookup.
      LibraryEntity libEntity = libraryValidator.checkLibraryIsMaster(itemModel.getLibraryId());

      // libraryId and groupId are kept in fields only for the failure log in the completion phase,
      // which runs separately.
      libraryId = itemModel.getLibraryId();

      groupId = libEntity.getReplicationGroupId();

      logger.debug("Updating item {} in master library {} in replication group {}.", getEntityId(),
            libraryId, groupId);

      // The replication spec is converted to a plain item model so the ordinary item update
      // activity can apply it.
      ItemModel updateSpecModel = updateSpecToModelConverter.convert(specToUpdateItem);

      UpdateLibraryItemActivity activity =
            new UpdateLibraryItemActivity(getEntityIdAsUri(), updateSpecModel);

      ListenableFuture<Void> future = simpleExecutor.submit(activity);

      registerFuture(UPDATE_LIBRARY_ITEM_FUTURE, future);

      return PHASES.phaseUpdateLibraryItemCompletion();
   }

   /**
    * Finishes the activity once the item update has completed or failed.
    *
    * @return The next phase of the activity.
    */
   public Phase phaseUpdateLibraryItemCompletion() {
      try {
         getFutureResult(UPDATE_LIBRARY_ITEM_FUTURE);
      } catch (ExecutionException e) {
         // Unwrapped so the activity finishes with the update's own error rather than the executor
         // wrapper.
         Throwable t = ExceptionUtils.unwrap(e);
         logger.error(
               "Failed to update library item {} in master library {} in replication group {}.",
               getEntityId(), libraryId, groupId, t);
         return finish(t);
      }

      return finish();
   }
}
