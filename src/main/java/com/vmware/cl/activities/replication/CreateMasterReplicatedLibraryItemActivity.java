/*
 * Creates an item in a replication group's master library by delegating to the general library
 * item creation activity. phaseBegin checks that the spec's library exists and is a master,
 * remembers its group id and converts the replicated-item spec to an item model. It then submits a
 * CreateLibraryItemActivity to the executor under CREATE_ITEM_FUTURE. The completion phase
 * finishes with the new item's id, or logs the failure and finishes with the unwrapped cause.
 */
package com.vmware.cl.activities.replication;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.CreateLibraryItemActivity;
import com.vmware.cl.converters.replication.ReplicatedItemCreateSpecToItemModelConverter;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.replication.group.library.ItemTypes;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@CacheResult
public class CreateMasterReplicatedLibraryItemActivity extends SimpleTaskActivity<String> {
   private static final CreateMasterReplicatedLibraryItemActivity PHASES =
         Phases.of(CreateMasterReplicatedLibraryItemActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(CreateMasterReplicatedLibraryItemActivity.class);

   private static final String CREATE_ITEM_FUTURE = "create-item-future";

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private ReplicatedItemCreateSpecToItemModelConverter specConverter;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   private ItemTypes.CreateSpec createSpec;
   /**
    * Not set by the constructor: it is filled in phaseBegin from the library entity and read only
    * by the failure log in the completion phase.
    */
   private URI groupId;

   public CreateMasterReplicatedLibraryItemActivity() {
   }

   public CreateMasterReplicatedLibraryItemActivity(String clientToken, ItemTypes.CreateSpec createSpec) {
      super(clientToken, ClsIdUtils.generateId().toString(),
            "com.vmware.content.replication.group.library.item.Create", null);
      this.createSpec = createSpec;
   }

   @Override
   public Phase phaseBegin() {
      LibraryEntity libEntity = libraryValidator.checkLibraryExists(createSpec.getLibraryId());
      // Both library checks run before the spec is converted or any child activity is submitted.
      libraryValidator.checkLibraryIsMaster(libEntity);
      this.groupId = libEntity.getReplicationGroupId();

      logger.debug("Creating a library item in master library {} in replication group {}.", libEntity.getId(),
                   libEntity.getReplicationGroupId());

      // The converted item model is what the general item creation activity consumes, so the
      // replicated-item spec never reaches it directly.
      ItemModel createSpecModel = specConverter.convert(createSpec);
      // The child gets a freshly generated handle of its own, separate from this activity's client
      // token.
      CreateLibraryItemActivity activity = new CreateLibraryItemActivity(ClsIdUtils.generateActivityHandle()
                                                                               .toString(), createSpecModel);
      ListenableFuture<String> future = simpleExecutor.submit(activity);
      registerFuture(CREATE_ITEM_FUTURE, future);
      return PHASES.phaseCreateLibraryItemCompletion();
   }

   public Phase phaseCreateLibraryItemCompletion() {
      try {
         // The child's result, the created item's id, is passed straight through as this task's
         // result.
         String itemId = getFutureResult(CREATE_ITEM_FUTURE);

         return finish(itemId);
      } catch (ExecutionException e) {
         Throwable t = ExceptionUtils.unwrap(e);
         // The throwable is the last argument after two placeholders, so SLF4J logs it as an
         // exception with its stack trace.
         logger.error("Failed to create item in master library {} in replication group {}.",
                      createSpec.getLibraryId(), groupId, t);
         return finish(t);
      }
   }
}
