/*
 * Pushes a published library's items into one subscriber's library as a chain of phases, each of
 * which starts asynchronous work, registers its future under a key and returns the next phase that
 * reads it. The chain fetches the subscribed library and validates it, picks a host when placement
 * needs one, lists the subscriber's items and fetches each item's model. It then updates
 * subscriber items whose source id matches a publisher item, deletes the other supported ones, and
 * creates the remaining publisher items only after every update and delete has finished. The
 * pubItemsById map is shared across phases and shrinks as items are matched. Success or failure is
 * reported as an audit event.
 */
package com.vmware.cl.subscriptions.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.cl.subscriptions.server.PublisherLibraryItem;
import com.vmware.cl.typeadapter.SubscriptionContext;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryAuditEvent;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.ItemTypeValidator;
import com.vmware.cl.validators.SubscriptionValidator;
import com.vmware.content.Library;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.activities.SelectCompatibleHostActivity;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Publishes a given Library to a Subscription. Executes different activities CREATE, UPDATE,
 * or DELETE based on the state of the subscribed library's items.
 */
@TransientActivity @PropagateCancelation public class PublishLibrarySubscriptionActivity
      extends SimpleTaskActivity<Void>
      implements AuditableSimpleActivity<Void> {

   /**
    * Calling a phase method on this instance names the next phase for the toolkit to run; every
    * phase hands control on this way.
    */
   private static final PublishLibrarySubscriptionActivity PHASES = Phases.of(PublishLibrarySubscriptionActivity.class);
   private static final Logger logger =
         LoggerFactory.getLogger(PublishLibrarySubscriptionActivity.class);

   /**
    * Fixed keys for the single futures read back by name in the following phase; item-model
    * futures are keyed by item id and update, delete and create futures by random UUIDs, so these
    * names must not clash with them.
    */
   private static final String GET_SUBSCRIBED_LIBRARY_FUTURE = "get-subscribed-library-future";
   private static final String LIST_ITEMS_FUTURE = "list-items-future";
   private static final String GET_COMPATIBLE_HOST_FUTURE = "get-compatible-host-future";
   /**
    * Deletes copy no content, so each gets this flat progress weight instead of a size-based one.
    */
   private static final int DELETE_ACTIVITY_COST = 1000;
   // Cost used when the size of an item is unknown.
   private static final int UNKNOWN_FILE_SIZE_COST_BYTES = 1 * 1024 * 1024; // 1MB

   @Autowired private SimpleActivityExecutor executor;
   @Autowired private SubscriptionValidator subscriptionValidator;
   @Autowired private SubscriptionRepository subscriptionRepository;
   @Autowired private ItemTypeValidator itemTypeValidator;
   @Autowired private IdUtilityService idUtilityService;
   @Autowired private ContentLibraryEventHelper eventHelper;
   @Autowired private VapiHandleFactory vapiHandleFactory;

   /**
    * Set by the four-argument constructor and dereferenced by every phase, so an instance built
    * with the no-argument constructor must have them filled in before running.
    */
   private ExecutionContext executionContext;
   private LibraryEntity publishedLibraryEntity;
   private SubscriptionEntity subscription;
   /**
    * Built in phaseGetLibraryResult and read by every later phase, which is why that phase must
    * run first.
    */
   private SubscriptionContext subscriptionContext;
   /**
    * Publisher items keyed by id; matched entries are removed while updates are scheduled, so what
    * is left afterwards is exactly the set to create.
    */
   private Map<String, PublisherLibraryItem> pubItemsById;

   public PublishLibrarySubscriptionActivity() {
   }

   public PublishLibrarySubscriptionActivity(LibraryEntity libraryEntity,
         SubscriptionEntity subscription,
         Map<String, PublisherLibraryItem> pubItemsById,
         ExecutionContext executionContext) {
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId(),
            "com.vmware.content.Library.PublishSubscription", null);
      this.publishedLibraryEntity = libraryEntity;
      this.subscription = subscription;
      this.pubItemsById = pubItemsById;
      this.executionContext = executionContext;
   }

   public void initTarget() {
      // The task target is the subscribed library, not the published one; buildAuditEvent reads it
      // back through getTarget.
      setTarget(idUtilityService.toLibraryMoref(subscription.getSubscribedLibraryId()));
   }

   public void initTargetName() {
      setTargetName(subscription.getSubscribedLibraryName());
   }

   @Override public boolean isCancelable() {
      return true;
   }

   /**
    * Checked at the start of most phases, so a cancel request takes effect at the next phase
    * boundary rather than interrupting work already submitted.
    */
   private void cancelIfRequired() {
      if (isCanceled()) {
         logger.info("Activity cancelled.");
         throw new CancellationException();
      }
   }

   @SneakyThrows
   public Phase phaseBegin() {
      logger.debug("Publishing library {} to subscribed library {} for subscription {}",
            publishedLibraryEntity.getId(),
            subscription.getSubscribedLibraryId(),
            subscription.getId());

      String subServerGuid = subscription.getSubscriberServerGuid().toString();
      logger.debug("Getting subscribed library model for {}",
            subscription.getSubscribedLibraryId());
      // The handle is borrowed from the subscriber's server and returned when the block closes;
      // only the request is issued here, and its result arrives through the registered future.
      try (VapiHandle vApiHandle = vapiHandleFactory.borrow(subServerGuid, executionContext)) {
         Library libraryService = vApiHandle.getService(Library.class);
         AsyncCallbackFuture<LibraryModel> future = vApiHandle.createTrackedFuture();
         libraryService.get(subscription.getSubscribedLibraryId().toString(), future);
         registerFuture(GET_SUBSCRIBED_LIBRARY_FUTURE, future);
      }

      return PHASES.phaseGetLibraryResult();
   }

   public Phase phaseGetLibraryResult() {
      cancelIfRequired();

      LibraryModel subscribedLibrary;
      try {
         subscribedLibrary = getFutureResult(GET_SUBSCRIBED_LIBRARY_FUTURE);
         // Validation failures surface here before any item is touched.
         subscriptionValidator.validateSubscriptionUrl(publishedLibraryEntity, subscribedLibrary);
         // If the subscribed library was renamed, update the stored subscribed library name.
         if (!subscribedLibrary.getName().equals(subscription.getSubscribedLibraryName())) {
            subscription.setSubscribedLibraryName(subscribedLibrary.getName());
            // Persists the renamed subscription at once so the stored name matches even if a later
            // phase fails.
            saveSubscription(publishedLibraryEntity.getId());
         }
         subscriptionContext = toSubscriptionContext(subscribedLibrary, subscription);
      } catch (ExecutionException e) {
         logger.error("Unable to get subscribed library for subscription {}", subscription.getId(),
               e);
         // Ends the whole activity with the unwrapped cause; no further phase runs.
         return finish(ExceptionUtils.unwrap(e));
      }

      // Skip the select compatible host phase if the host is already selected or for onDemand
      boolean onDemand = subscriptionContext.getSubscriptionInfo().getOnDemand();
      // Host selection is skipped when the subscription already names a host or the subscribed
      // library is on-demand; otherwise the compatible-host phase runs first.
      if (!StringUtils.isEmpty(subscription.getHostId()) || onDemand) {
         return getSubscribedLibraryItemIds();
      }

      // Otherwise select a compatible host for the placement.
      return getCompatibleHost();
   }

   private Phase getCompatibleHost() {
      // Placement resource pool, cluster and datastore come from the context, so the host is
      // chosen against the subscriber's own placement.
      SelectCompatibleHostActivity compatibleHostActivity = new SelectCompatibleHostActivity(
            subscriptionContext.getServerGuid(),
            subscriptionContext.getPlacementInfo().getResourcePool(),
            subscriptionContext.getPlacementInfo().getCluster(),
            subscriptionContext.getDatastoreId(), executionContext);

      Future<ManagedObjectReference> hostFuture = executor.submit(compatibleHostActivity);
      registerFuture(GET_COMPATIBLE_HOST_FUTURE, hostFuture);

      return PHASES.phaseGetCompatibleHostResult();
   }

   public Phase phaseGetCompatibleHostResult() {
      ManagedObjectReference moRef = getUncheckedFutureResult(GET_COMPATIBLE_HOST_FUTURE);
      // The chosen host is written only into the in-memory placement info; the subscription entity
      // itself is not updated or saved.
      subscriptionContext.getPlacementInfo().setHost(moRef.getValue());

      return getSubscribedLibraryItemIds();
   }

   @SneakyThrows
   private Phase getSubscribedLibraryItemIds() {

      logger.debug("Getting the library item Ids for subscribed library {} with subscription {}",
            subscriptionContext.getSubscribedLibraryId(), subscription.getId());
      try (VapiHandle vApiHandle = vapiHandleFactory
            .borrow(subscription.getSubscriberServerGuid().toString(), executionContext)) {
         Item itemService = vApiHandle.getService(Item.class);
         AsyncCallbackFuture<List<String>> future = vApiHandle.createTrackedFuture();
         // Lists item ids of the subscribed library; the matching against publisher items happens
         // two phases later.
         itemService.list(subscription.getSubscribedLibraryId().toString(), future);
         registerFuture(LIST_ITEMS_FUTURE, future);
      }

      return PHASES.phaseGetSubscribedLibraryItemIds();
   }

   @SneakyThrows
   public Phase phaseGetSubscribedLibraryItemIds() {
      cancelIfRequired();

      try {
         List<String> subItemIds = getFutureResult(LIST_ITEMS_FUTURE);
         // One asynchronous get per subscriber item, each registered under its own item id so the
         // next phase can use the id as both key and log value.
         for (String subItemId : subItemIds) {
            logger.debug(
                  "Getting the library item model for item {} in subscribed library {} "
                        + "with subscription {}", subItemId,
                  subscriptionContext.getSubscribedLibraryId(), subscription.getId());

            try (VapiHandle vApiHandle = vapiHandleFactory
                  .borrow(subscriptionContext.getServerGuid(), executionContext)) {
               Item itemService = vApiHandle.getService(Item.class);
               AsyncCallbackFuture<ItemModel> future = vApiHandle.createTrackedFuture();
               itemService.get(subItemId, future);
               registerFuture(subItemId, future);
            }
         }
      } catch (ExecutionException e) {
         logger.error(
               "Getting the library items Ids for subscribed library {} with subscription {} "
                     + "failed ", subscriptionContext.getSubscribedLibraryId(),
               subscription.getId(), e);
         // A failure of the list call ends the activity before any item request is issued.
         return finish(ExceptionUtils.unwrap(e));
      }

      return PHASES.phaseGetSubscribedLibraryItemModels();
   }

   public Phase phaseGetSubscribedLibraryItemModels() {
      cancelIfRequired();
      List<ActivityCost> activityCostList = new ArrayList<>();

      // Walks the keys of finished futures, which here are the item-model requests registered in
      // the previous phase.
      for (String subItemId : getCompletedFutures()) {
         try {
            ItemModel subscriberItemModel = getFutureResult(subItemId);
            // Item types that cannot be published are left alone: neither updated nor deleted.
            if (!itemTypeValidator.isPublishSupported(subscriberItemModel)) {
               continue;
            }
            PublisherLibraryItem publisherLibraryItem =
                  pubItemsById.get(subscriberItemModel.getSourceId());
            // If the sourceId is present in the list of the publisherLibraryItems,
            // then update the subscriberItem corresponding to the publisherLibraryItem,
            // else delete the subscriberItem.
            if (publisherLibraryItem != null) {
               logger.debug("Updating library item {} in subscribed library {}",
                     subscriberItemModel.getId(), subscriptionContext.getSubscribedLibraryId());
               PublishUpdateActivity updateActivity =
                     new PublishUpdateActivity(publisherLibraryItem,
                           URI.create(subscriberItemModel.getId()), subscriptionContext, false,
                           executionContext);
               // Weight for progress tracking is the publisher item's size, so large items
               // dominate the progress bar.
               activityCostList.add(new ActivityCost(updateActivity, estimateCost(publisherLibraryItem)));
               ListenableFuture<Void> updateItemFuture = executor.submit(updateActivity);
               // Random keys keep each submitted future distinct from the item-id keys and from
               // each other.
               registerFuture(UUID.randomUUID().toString(), updateItemFuture);
               // Removing the matched entry is what keeps A from also being created in the loop
               // below.
               pubItemsById.remove(subscriberItemModel.getSourceId());
            } else {
               logger.debug("Deleting library item {} in subscribed library {}",
                     subscriberItemModel.getId(), subscriptionContext.getSubscribedLibraryId());
               PublishDeleteActivity deleteActivity = new PublishDeleteActivity(
                     URI.create(subscriberItemModel.getId()), subscriptionContext, executionContext);
               activityCostList.add(new ActivityCost(deleteActivity, DELETE_ACTIVITY_COST));
               ListenableFuture<Void> deleteItemFuture = executor.submit(deleteActivity);
               registerFuture(UUID.randomUUID().toString(), deleteItemFuture);
            }
         } catch (ExecutionException e) {
            logger.error("Getting the library item model for item {} in subscribed library {} "
                        + "with subscription {} failed ", subItemId,
                  subscriptionContext.getSubscribedLibraryId(), subscription.getId(), e);
            // One failed item-model fetch aborts the whole publish, including updates and deletes
            // already submitted in this loop.
            return finish(ExceptionUtils.unwrap(e));
         }
      }

      // Create activities are built now so their costs join the progress weights, but they are
      // submitted only in the next phase.
      final Map<String, PublishCreateActivity> activityMap = new HashMap<>();
      // For the list of items in the pubItemsById, create the corresponding the
      // subscribedItems in the subscribed library.
      for (PublisherLibraryItem pubItem : pubItemsById.values()) {
         PublishCreateActivity createActivity =
               new PublishCreateActivity(pubItem, subscriptionContext, false, executionContext);
         activityCostList.add(new ActivityCost(createActivity, estimateCost(pubItem)));
         activityMap.put(pubItem.getId(), createActivity);
      }
      // All weights are registered together. Example: a 500 MB update weighs 524288000, a delete
      // 1000 and an item of unknown size 1048576.
      trackWeightedProgress(activityCostList);

      // Wait for the updates and deletes, then create the new subscribed items.
      return PHASES.phaseUpdateOrDelete(activityMap);
   }

   public Phase phaseUpdateOrDelete(Map<String, PublishCreateActivity> activityMap) {
      cancelIfRequired();

      try {
         // Waits for every update and delete; the first one to fail finishes the activity and no
         // create is submitted.
         for (String s : getCompletedFutures()) {
            getFutureResult(s);
         }
      } catch (ExecutionException e) {
         logger.warn(
               "Publishing of existing library item from library {} to subscription {} failed. ",
               subscription.getPublishedLibraryId(), subscription.getId());
         return finish(ExceptionUtils.unwrap(e));
      }

      // Creates are submitted only after updates and deletes have completed, so they never run
      // alongside them.
      for (Map.Entry<String, PublishCreateActivity> entry : activityMap.entrySet()) {
         String sourceId = entry.getKey();
         PublishCreateActivity createActivity = entry.getValue();
         logger.debug("Creating library item with source Id {} in subscribed library {}.", sourceId,
               subscription.getSubscribedLibraryId());
         ListenableFuture<Void> createItemFuture = executor.submit(createActivity);
         registerFuture(UUID.randomUUID().toString(), createItemFuture);
      }

      return PHASES.phaseCompletion();
   }

   public Phase phaseCompletion() {
      // Reads each create result in turn; the first failure finishes the activity with that cause.
      for (String s : getCompletedFutures()) {
         try {
            getFutureResult(s);
         } catch (ExecutionException e) {
            logger.error("Publishing of new library item from library {} to subscription {} failed",
                  subscription.getPublishedLibraryId(), subscription.getId());
            return finish(ExceptionUtils.unwrap(e));
         }
      }

      logger.info("Finished publishing library {} to subscription {}", subscription.getPublishedLibraryId(), subscription.getId());
      // Reached only when every future read in this phase succeeded.
      return finish();
   }

   @Override public void postSuccessAuditEvent(Void result) {
      eventHelper.postInfoEvent(ContentLibraryEventHelper.EventConstants.PUBLISH_LIBRARY_SUBSCRIPTION,
            buildAuditEvent());
   }

   @Override public void postFailureAuditEvent(ExecutionException executionException) {
      eventHelper
            .postErrorEvent(ContentLibraryEventHelper.EventConstants.PUBLISH_LIBRARY_SUBSCRIPTION_FAIL,
                  buildAuditEvent());
   }

   private ContentLibraryAuditEvent buildAuditEvent() {
      // The task reference comes from hook state stored under the task-moref parameter; the rest
      // is taken from the published library and the subscription.
      return new ContentLibraryAuditEvent.Builder().targetRef(getTarget()).targetName(getTargetName())
            .argTaskId(
                  (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()))
            .argLibraryId(publishedLibraryEntity.getId())
            .argLibraryName(publishedLibraryEntity.getName())
            .argSubscribedLibraryId(subscription.getSubscribedLibraryId())
            .argSubscribedLibraryName(subscription.getSubscribedLibraryName())
            .argSubscriberVcenterHostname(subscription.getSubscriberVcenterHostname())
            .build();

   }

   /**
    * Called only after the subscribed library name changed; the id argument is used only for
    * logging.
    */
   private void saveSubscription(URI publishLibraryId) {
      subscriptionRepository.save(subscription);
      logger.debug("Updated the subscribed library name to {} of "
                  + "subscription {} for published library {}.",
            subscription.getSubscribedLibraryName(), subscription.getId(),
            publishLibraryId);
   }

   private SubscriptionContext toSubscriptionContext(LibraryModel subscribedLibrary,
         SubscriptionEntity subscription) {
      // Placement is copied from the subscription's stored ids; the host may later be replaced by
      // the compatible-host phase.
      SubscriptionsTypes.PlacementInfo placementInfo = new SubscriptionsTypes.PlacementInfo();
      placementInfo.setFolder(subscription.getFolderId());
      placementInfo.setCluster(subscription.getClusterId());
      placementInfo.setResourcePool(subscription.getResourcePoolId());
      placementInfo.setHost(subscription.getHostId());
      placementInfo.setNetwork(subscription.getNetworkId());
      return
            new SubscriptionContext(subscribedLibrary, placementInfo,
                  subscription.getSubscriberServerGuid().toString());
   }

   private long estimateCost(PublisherLibraryItem pubItem) {
      // A null or zero size falls back to 1 MB so every item still carries progress weight.
      // Example: size 0 gives 1048576, size 2048 gives 2048.
      return
            pubItem.getSize() != null && pubItem.getSize() != 0L ? pubItem.getSize() : UNKNOWN_FILE_SIZE_COST_BYTES;
   }
}
