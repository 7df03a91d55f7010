/*
 * Synchronizes a subscribed library with its publisher as a chain of phases, each choosing the
 * next by returning a call on PHASES. phaseBegin checks the library loaded by initTargetName is
 * subscribed; phaseUpdateLibraryModelAndMetadata fetches the published library, saves its content
 * version (and name and description for replicated libraries) and replaces the metadata.
 * phaseSyncItems fetches the published items, submits update or delete activities for existing
 * local items and prepares create activities for the rest. phaseUpdateOrDelete waits for those,
 * then submits the creates, and phaseCompletion waits again and stamps the last sync date. Fields
 * carry library, subscription info, items link and name between phases, so the phases depend on
 * this order.
 */
package com.vmware.cl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.converters.LibraryEntityToSubscriptionInfoConverter;
import com.vmware.cl.impl.ThrottleInfoFactory;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.metadata.Metadata;
import com.vmware.cl.metadata.MetadataService;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vcsp.activities.VcspCreateActivity;
import com.vmware.cl.vcsp.activities.VcspDeleteActivity;
import com.vmware.cl.vcsp.activities.VcspUpdateActivity;
import com.vmware.cl.vcsp.clients.Client;
import com.vmware.cl.vcsp.clients.ClientFactory;
import com.vmware.cl.vcsp.model.VcspFile;
import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.cl.vcsp.model.VcspTag;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Synchronizes a subscribed content library with its publisher.
 */
@PropagateCancelation
@TransientActivity
public class SyncLibraryActivity extends SimpleTaskActivity<Void> implements AuditableSimpleActivity<Void> {
   /**
    * Each phase method names its successor by returning the result of calling that method on this
    * instance, for example phaseBegin returning PHASES.phaseUpdateLibraryModelAndMetadata().
    */
   private static final SyncLibraryActivity PHASES = Phases.of(SyncLibraryActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(SyncLibraryActivity.class);
   /**
    * Joined with the library id, as "sync:lib:" followed by the id, and passed to
    * generateUniqueActivityHandle to build this activity's handle.
    */
   private static final String SYNC_LIBRARY_ACTIVITY_HANDLE_HEADER = "sync:lib:";
   /**
    * Fixed progress weight for a delete, which has no published files to size; an update or create
    * weighs the sum of its file sizes instead.
    */
   private static final int DELETE_ACTIVITY_COST = 1000;
   /**
    * Weight added for each published file whose size is null: 1024 * 1024 = 1,048,576.
    */
   private static final int UNKNOWN_FILE_SIZE_COST = 1024 * 1024;

   @Autowired private LibraryRepository libraryRepository;

   @Autowired private LibraryItemRepository libraryItemRepository;

   @Autowired private LibraryItemRepositoryUtil libraryItemRepositoryUtil;

   @Autowired private MetadataService metadataService;

   @Autowired private InvSvcPublisher invSvcPublisher;

   @Autowired ChangeDataCapturer changeDataCapturer;

   @Autowired private ClientFactory clientFactory;

   @Autowired private LibraryValidator libraryValidator;

   @Autowired private SimpleActivityExecutor simpleExecutor;

   @Autowired private ThrottleInfoFactory throttleFactory;

   @Autowired private ContentLibraryEventHelper eventHelper;

   @Autowired private IdUtilityService idUtilityService;

   @Autowired private LibraryEntityToSubscriptionInfoConverter subscriptionInfoConverter;

   @Autowired private FeatureManager featureManager;

   /**
    * Set by initTargetName and read by phaseBegin, so initTargetName must run before phaseBegin or
    * the subscription check gets null.
    */
   private LibraryEntity library;
   /**
    * Set in phaseUpdateLibraryModelAndMetadata and read in phaseSyncItems to list the published
    * items.
    */
   private URI itemsHref;
   /**
    * Built from the library entity in phaseUpdateLibraryModelAndMetadata and reused in
    * phaseSyncItems to open a second client.
    */
   private SubscriptionInfo subscriptionInfo;
   /**
    * Assigned only by the URI constructor; after the no-argument constructor it stays null, and
    * initTarget would pass null on.
    */
   private URI libraryId;
   /**
    * Null until phaseUpdateLibraryModelAndMetadata runs, so a failure event posted before then
    * carries no name.
    */
   private String libraryName;

   public SyncLibraryActivity() { }

   public SyncLibraryActivity(URI libraryId) {
      // The activity handle is made unique from the prefix and library id, the library id is the
      // entity id and the operation name identifies the sync call.
      super(
         ClsIdUtils.generateUniqueActivityHandle(SYNC_LIBRARY_ACTIVITY_HANDLE_HEADER + libraryId),
         libraryId,
         "com.vmware.content.Library.Sync",
         null);
      this.libraryId = libraryId;
   }

   public void initTarget() {
      setTarget(idUtilityService.toLibraryMoref(libraryId));
   }

   public void initTargetName() {
      // Loads the entity for the id this activity was built with and keeps it in library for
      // phaseBegin.
      library = libraryValidator.checkLibraryExists(getEntityIdAsUri());
      setTargetName(library.getName());
   }

   public boolean isCancelable() {
      return true;
   }

   /**
    * Called at the top of the phases before their remote or database work; a cancel request
    * surfaces as a CancellationException thrown out of the phase.
    */
   private void cancelIfRequired() {
      if (isCanceled()) {
         logger.info("Activity cancelled.");
         throw new CancellationException();
      }
   }

   public Phase phaseBegin() {
      // Check whether the library is subscribed
      libraryValidator.checkLibraryIsSubscribed(library);

      return PHASES.phaseUpdateLibraryModelAndMetadata();
   }

   @SneakyThrows
   public Phase phaseUpdateLibraryModelAndMetadata() {
      cancelIfRequired();

      // Reloads the library instead of reusing the library field, so the save below writes onto
      // the current stored state.
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(getEntityIdAsUri());
      libraryName = libraryModel.getName();

      VcspLibrary publishedLibrary;

      subscriptionInfo = subscriptionInfoConverter.convert(libraryModel);

      // try-with-resources closes the client once the published library has been read, before any
      // database change.
      try (Client client = clientFactory.getClient(subscriptionInfo)) {
         // Get source library
         publishedLibrary = client.getLibrary();
      }

      // Save the publication URL, so that sync phase can use it
      itemsHref = publishedLibrary.getItemsHref();

      // Update library content version
      long contentVersion = Long.parseLong(publishedLibrary.getContentVersion());
      // The publisher's content version arrives as a string; a non-numeric value throws
      // NumberFormatException from the parse above, before anything is saved.
      libraryModel.setContentVersion(contentVersion);
      logger.debug(
         "Updating library {} content version from {} to {}",
         libraryModel.getId(),
         libraryModel.getContentVersion(),
         contentVersion);

      // A replicated (subscribed) library takes its name and description from the published library
      if (libraryModel.getReplicationGroupId() != null) {
         // Only libraries with a replication group id copy the publisher's name and description;
         // others keep their own.
         logger.debug("Updating replicated (subscribed) library {} in group {}. Name: {}, Description: {}.",
            libraryModel.getId(),
            libraryModel.getReplicationGroupId(),
            publishedLibrary.getName(),
            publishedLibrary.getDescription());

         libraryModel.setName(publishedLibrary.getName());
         libraryModel.setDescription(publishedLibrary.getDescription());
      }

      // The saved entity is used from here on for its id.
      libraryModel = libraryRepository.save(libraryModel);

      // Now that the library version has been updated in the database, it is safe to clean up/produce metadata
      metadataService.removeAll(libraryModel.getId());
      // removeAll has already cleared the old entries, so a publisher that sends no metadata
      // leaves the library with none.
      if (publishedLibrary.getMetadata() != null) {
         List<Metadata> metadata = new ArrayList<>();
         for (VcspTag tag : publishedLibrary.getMetadata()) {
            metadata.add(new Metadata(tag.getKey(), tag.getValue()));
         }
         metadataService.set(libraryModel.getId(), metadata);
      }

      return PHASES.phaseSyncItems();
   }

   @SneakyThrows
   public Phase phaseSyncItems() {
      cancelIfRequired();

      // Get the latest version of local and remote items
      Collection<VcspLibraryItem> pubItemsList = null;

      // A new client is opened from the subscriptionInfo stored by the previous phase and closed
      // after the item list is read.
      try (Client client = clientFactory.getClient(subscriptionInfo)) {
         // Get source library items
         pubItemsList = client.getItems(itemsHref);
      }

      // Published items are keyed by their id; items without one are dropped by getItemsById.
      Map<String, VcspLibraryItem> pubItemsById = getItemsById(pubItemsList);
      // Local items of type "vm-template" are excluded, so they are neither updated nor deleted by
      // this loop.
      List<LibraryItemModel> subItems =
         libraryItemRepository.findByLibraryIdExcludeType(getEntityIdAsUri(),
            "vm-template");

      List<ActivityCost> itemsBatch = new ArrayList<>();

      // Update library items that are still published and delete those that are no longer published
      for (LibraryItemModel subItem : subItems) {
         // An item with no latest version is logged and skipped, so it is neither updated nor
         // deleted.
         LibraryItemVersionModel subItemVersion = this.libraryItemRepositoryUtil.getLatestVersion(subItem.getId());
         if (subItemVersion == null) {
            logger.warn("Library Item {} not found.", subItem.getId());
            continue;
         }

         URI sourceId = subItemVersion.getSourceId();
         // The version's source id links a local item to a published one by string form; a match
         // is removed from pubItemsById afterwards, so only unmatched published items reach the
         // create loop.
         if (pubItemsById.containsKey(sourceId.toString())) {
            // If the item still exists the publication list, sync the contents
            VcspLibraryItem pubItem = pubItemsById.get(sourceId.toString());

            logger.debug("Updating library item {} in library {}", pubItem.getId(), getEntityIdAsUri());
            VcspUpdateActivity updateActivity = new VcspUpdateActivity(getEntityIdAsUri(), pubItem, subItem.getId(), false);

            updateActivity.setThrottleInfo(throttleFactory.get(ThrottleInfoFactory.ThrottleGroup.SYNC_THROTTLE_GROUP));
            // Weight comes from estimateCost; for files of 100 bytes and unknown size it is 1 +
            // 100 + 1,048,576 = 1,048,677.
            itemsBatch.add(new ActivityCost(updateActivity, estimateCost(pubItem)));

            // Updates start at once and are registered under random handles, which
            // phaseUpdateOrDelete later reads back.
            ListenableFuture<Void> updateFuture = simpleExecutor.submit(updateActivity);
            registerFuture(UUID.randomUUID().toString(), updateFuture);

            // Remove the item so it will not be created later
            pubItemsById.remove(sourceId.toString());
         } else {
            // The item is no longer published, remove the existing cached item
            logger.debug(
               "Deleting library item {} in library {}",
               subItemVersion.getLibraryItemId(),
               getEntityIdAsUri());
            // A local item whose source is no longer published is deleted through its own
            // activity, submitted at once like updates.
            VcspDeleteActivity deleteActivity = new VcspDeleteActivity(getEntityIdAsUri(), subItem.getId());
            deleteActivity.setThrottleInfo(throttleFactory.get(ThrottleInfoFactory.ThrottleGroup.SYNC_THROTTLE_GROUP));

            itemsBatch.add(new ActivityCost(deleteActivity, DELETE_ACTIVITY_COST));
            ListenableFuture<Void> deleteFuture = simpleExecutor.submit(deleteActivity);
            registerFuture(UUID.randomUUID().toString(), deleteFuture);
         }
      }

      // Create activities are held here, keyed by published item id, and submitted only in the
      // next phase after the updates and deletes have been checked.
      Map<String, VcspCreateActivity> createActivities = new HashMap<>();

      // Create any remaining items in the publication which have not been removed
      for (Map.Entry<String, VcspLibraryItem> entry : pubItemsById.entrySet()) {
         // With VMTX sync enabled, VM template items are not created here
         if (featureManager.isEnabled(Feature.VMTX_SYNC) && "vm-template".equalsIgnoreCase(entry.getValue().getType())) {
            // With the VMTX_SYNC feature on, published items of type "vm-template" (compared
            // ignoring case) get no create activity and no progress weight.
            logger.debug("Skipping VMTX library item {} (ID: {}) creation in the subscribed library {} (ID: {})", entry.getValue().getName(),
                    entry.getValue().getId(), libraryName, libraryId);
            continue;
         }

         VcspCreateActivity const_activity = new VcspCreateActivity(getEntityIdAsUri(), entry.getValue());
         const_activity.setThrottleInfo(throttleFactory.get(ThrottleInfoFactory.ThrottleGroup.SYNC_THROTTLE_GROUP));

         itemsBatch.add(new ActivityCost(const_activity, estimateCost(entry.getValue())));
         createActivities.put(entry.getValue().getId(), const_activity);
      }

      // Progress weights include the pending creates, so the total covers the whole sync even
      // though creates are not yet submitted.
      trackWeightedProgress(itemsBatch);

      return PHASES.phaseUpdateOrDelete(createActivities);
   }

   /**
    * Sums file sizes onto a base of 1, so an item with no files weighs 1 and one with two 500-byte
    * files weighs 1001.
    */
   private long estimateCost(VcspLibraryItem vcspItem) {
      // Make sure the estimated cost is at least 1, since 0 cost activities are not allowed.
      long result = 1;
      for (VcspFile file : vcspItem.getFiles()) {
         Long size = file.getSize();
         if (size == null) {
            result += UNKNOWN_FILE_SIZE_COST;
         } else {
            result += size;
         }
      }
      return result;
   }

   public Phase phaseUpdateOrDelete(
      Map<String, VcspCreateActivity> createActivities) {
      cancelIfRequired();

      // Wait for the already existing items to be synced before starting the creation of the new items
      Collection<String> futureHandles = getCompletedFutures();

      // The handles registered in phaseSyncItems are read back; the first whose result raises
      // ExecutionException ends the activity with the unwrapped cause, and then no create activity
      // is submitted.
      for (String handle : futureHandles) {
         try {
            getFutureResult(handle);
         } catch (ExecutionException e) {
            logger.warn("Synchronization of existing library item failed for library {}.", getEntityIdAsUri());
            return finish(ExceptionUtils.unwrap(e));
         }
      }

      // Each prepared create is now submitted and registered under a new random handle for
      // phaseCompletion to check.
      for (Map.Entry<String, VcspCreateActivity> createActivity : createActivities.entrySet()) {
         String sourceId = createActivity.getKey();
         VcspCreateActivity activty = createActivity.getValue();
         logger.debug("Creating library item {} in library {}", sourceId, getEntityIdAsUri());
         ListenableFuture<Void> createFuture = simpleExecutor.submit(activty);
         registerFuture(UUID.randomUUID().toString(), createFuture);
      }

      return PHASES.phaseCompletion();
   }

   public Phase phaseCompletion() {
      // Wait for the creation of the new items to complete before completing the synchronization
      Collection<String> futureHandles = getCompletedFutures();

      // The first failed handle ends the activity with its unwrapped cause, so the last sync date
      // below is written only when no handle reports a failure.
      for (String handle : futureHandles) {
         try {
            getFutureResult(handle);
         } catch (ExecutionException e) {
            logger.warn("Synchronization of new library item failed for library {}.", getEntityIdAsUri());
            return finish(ExceptionUtils.unwrap(e));
         }
      }

      logger.info("Synchronization of library {} completed.", getEntityIdAsUri());

      // Reloads the library so that only the last sync date is changed on the stored state before
      // saving.
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(getEntityIdAsUri());
      libraryModel.setLastSyncDate(Calendar.getInstance());

      libraryRepository.save(libraryModel);

      return finish();
   }

   /**
    * Converts the list of items retrieved from the publisher into a map indexed by item id.
    *
    * @param itemsList the items retrieved from the publisher
    */
   private static Map<String, VcspLibraryItem> getItemsById(Collection<VcspLibraryItem> itemsList) {
      // Items with a null id are logged and left out; for a duplicate id the assert fires only
      // when assertions are enabled, otherwise the later item replaces the earlier one in the map.
      Map<String, VcspLibraryItem> idMap = new HashMap<>();
      for (VcspLibraryItem item : itemsList) {
         String identifier = item.getId();
         if (identifier == null) {
            // This might happen if the server did not send a valid id for the source object.
            logger.warn("Ignore JSON source element with no ID: {}", item.toString());
         } else {
            assert !idMap.containsKey(identifier); // Duplicate id in the same collection?
            idMap.put(identifier, item);
         }
      }

      return idMap;
   }

   /**
    * A post event is generated when a library sync succeeds
    *
    * @param result - to be populated if the activity execution ends successfully
    */
   @Override
   public void postSuccessAuditEvent(Void result) {
      // On success the library is queued as modified for the inventory publisher and recorded by
      // change data capture before the audit event is posted with the task reference held in hook
      // state.
      URI libraryUri = getEntityIdAsUri();

      //Update caches
      invSvcPublisher.queueModifyChange(libraryUri, LibraryModel.class);
      changeDataCapturer.recordModify(libraryUri, LibraryModel.class);

      //Post an audit event
      eventHelper.postLibrarySuccessEvent(ContentLibraryEventHelper.EventConstants.SYNC_LIBRARY, libraryUri, libraryName,
         (ManagedObjectReference) getHookState(SimpleTaskActivity.TaskParameters.TASK_MOREF.toString()));
   }

   /**
    * A post event is generated if the library sync fails
    *
    * @param executionException - the failure of the activity
    */
   public void postFailureAuditEvent(ExecutionException executionException) {
      URI libraryUri = getEntityIdAsUri();
      // Posts the sync failure event with the same task reference; libraryName is null here if the
      // failure came before phaseUpdateLibraryModelAndMetadata set it.
      eventHelper.postLibraryFailureEvent(ContentLibraryEventHelper.EventConstants.SYNC_LIBRARY_FAIL, libraryUri, libraryName,
         (ManagedObjectReference) getHookState(SimpleTaskActivity.TaskParameters.TASK_MOREF.toString()));
   }
}
