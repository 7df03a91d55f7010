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
import com.vmware.cl.validators.SubscriptionValidator;
import com.vmware.content.Library;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemTypes;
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
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to publish a specific item in the source library to a subscribed library. The activity
 * first retrieves the subscribed library from the subscriber server, validates it against the
 * published library and then looks up the subscribed item by the ID of the source item.
 *
 * <p>If no subscribed item is found, the activity launches {@link PublishCreateActivity} to create
 * the item in the subscribed library. Otherwise the activity launches
 * {@link PublishUpdateActivity} to sync the existing subscribed item. Then the activity waits until
 * the launched activity finishes and returns its completion result.
 */
@PropagateCancelation
@TransientActivity
class PublishLibraryItemSubscriptionActivity extends SimpleTaskActivity<Void>
                                             implements AuditableSimpleActivity<Void> {

   /**
    * Phase methods are named through this instance to pick the phase that runs next.
    */
   private static final PublishLibraryItemSubscriptionActivity PHASES =
         Phases.of(PublishLibraryItemSubscriptionActivity.class);
   private static final Logger logger =
         LoggerFactory.getLogger(PublishLibraryItemSubscriptionActivity.class);

   /**
    * Each phase registers exactly one future under its own key, and the next phase reads it back
    * by that key.
    */
   private static final String GET_SUBSCRIBED_LIBRARY_FUTURE = "get-subscribed-library-future";
   private static final String FIND_SUBSCRIBED_ITEM_FUTURE = "find-subscribed-item-future";
   private static final String PUBLISH_ITEM_FUTURE = "publish-item-future";

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private SubscriptionValidator subscriptionValidator;

   @Autowired
   private SubscriptionRepository subscriptionRepository;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private VapiHandleFactory vapiHandleFactory;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   private PublisherLibraryItem publisherItem;
   private boolean forceSyncContent;
   private LibraryEntity publishedLibrary;
   private SubscriptionEntity subscription;
   private ExecutionContext executionContext;
   private SubscriptionContext subscriptionContext;

   /**
    * Empty constructor.
    */
   public PublishLibraryItemSubscriptionActivity() {
   }

   /**
    * Constructs the activity, which publishes the source item to subscribed library.
    *
    * @param publisherItem source library item to publish
    * @param forceSyncContent true if force sync content flag is specified
    * @param publishedLibrary source library for the published library item
    * @param subscription subscription of the library item
    */
   public PublishLibraryItemSubscriptionActivity(PublisherLibraryItem publisherItem,
                                                 boolean forceSyncContent,
                                                 LibraryEntity publishedLibrary,
                                                 SubscriptionEntity subscription,
                                                 ExecutionContext executionContext) {
      // The handle and ID are freshly generated rather than derived from the item, because one
      // parent activity starts one of these for each subscription of the same item.
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId(),
            "com.vmware.content.LibraryItem.PublishSubscription", null);
      this.publisherItem = publisherItem;
      this.forceSyncContent = forceSyncContent;
      this.publishedLibrary = publishedLibrary;
      this.subscription = subscription;
      this.executionContext = executionContext;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryMoref(subscription.getSubscribedLibraryId()));
   }

   @Override
   public void initTargetName() {
      setTargetName(subscription.getSubscribedLibraryName());
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   /**
    * Throws a {@link CancellationException} if the activity is canceled. This method should be
    * called before a phase continues processing.
    */
   private void cancelIfRequired() {
      // Called at the start of the phases that follow an asynchronous wait, so a canceled activity
      // stops before it issues more remote calls. phasePublishItemResult does not call it.
      if (isCanceled()) {
         logger.info("PublishLibraryItemSubscriptionActivity cancelled.");
         throw new CancellationException();
      }
   }

   @Override
   @SneakyThrows
   public Phase phaseBegin() {
      logger.debug("Publishing item {} in library {} to subscribed library {} for subscription {}",
                   publisherItem.getId(), publishedLibrary.getId(),
                   subscription.getSubscribedLibraryId(), subscription.getId());

      // The handle is closed when this block exits, right after the call is issued. The result is
      // read from the registered future in the next phase.
      try (VapiHandle handle =
             vapiHandleFactory.borrow(subscription.getSubscriberServerGuid().toString(),
                                      executionContext)) {
         Library libraryService = handle.getService(Library.class);
         // Get subscribed library from the destination
         AsyncCallbackFuture<LibraryModel> getSubscribedLibraryFuture =
               handle.createTrackedFuture();
         libraryService.get(subscription.getSubscribedLibraryId().toString(),
                            getSubscribedLibraryFuture);
         // Register the future and move to next phase to continue
         registerFuture(GET_SUBSCRIBED_LIBRARY_FUTURE, getSubscribedLibraryFuture);
         return PHASES.phaseGetSubscribedLibraryResult();
      }
   }

   @SneakyThrows
   public Phase phaseGetSubscribedLibraryResult() {
      // Cancel the activity if it was canceled before continuing
      cancelIfRequired();

      LibraryModel subscribedLibrary;
      try {
         // The future result is untyped, so it is cast to the type that the get call delivers.
         subscribedLibrary =
               (LibraryModel) getFutureResult(GET_SUBSCRIBED_LIBRARY_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Unable to get subscribed library for subscription {}", subscription.getId(),
                      e);
         // Finishes with the unwrapped cause of the failed lookup, and the find phase is never
         // reached.
         return finish(ExceptionUtils.unwrap(e));
      }

      // Validate the subscribed library URL against the published library
      subscriptionValidator.validateSubscriptionUrl(publishedLibrary, subscribedLibrary);

      // Update the subscribed library name against the retrieved library
      if (!subscribedLibrary.getName().equals(subscription.getSubscribedLibraryName())) {
         subscription.setSubscribedLibraryName(subscribedLibrary.getName());
         saveSubscription(publishedLibrary.getId());
      }

      // Get placement information from subscription
      subscriptionContext = toSubscriptionContext(subscribedLibrary, subscription);

      // Get the subscribed library item by source ID
      ItemTypes.FindSpec findSpec = new ItemTypes.FindSpec();
      findSpec.setLibraryId(subscription.getSubscribedLibraryId().toString());
      // The subscribed item is found by the publisher item's ID recorded as its source ID, not by
      // the subscribed item's own ID.
      findSpec.setSourceId(publisherItem.getId());

      try (VapiHandle handle = vapiHandleFactory.borrow(subscriptionContext.getServerGuid(),
                                                        executionContext)) {
         // Get services from the target server using handle and issue find call
         Item itemService = handle.getService(Item.class);
         AsyncCallbackFuture<List<String>> findItemFuture = handle.createTrackedFuture();
         itemService.find(findSpec, findItemFuture);
         // Register the future and move to next phase to continue
         registerFuture(FIND_SUBSCRIBED_ITEM_FUTURE, findItemFuture);
         return PHASES.phaseFindSubscribedItemResult();
      }
   }

   public Phase phaseFindSubscribedItemResult() {
      // Cancel the activity if it was canceled before continuing
      cancelIfRequired();

      List<String> subscribedItemIds;
      try {
         subscribedItemIds = (List<String>) getFutureResult(FIND_SUBSCRIBED_ITEM_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Unable to get subscribed item with source id {} for subscription {}",
                      publisherItem.getId(), subscription.getId(), e);
         return finish(ExceptionUtils.unwrap(e));
      }

      // An empty result means the item is not yet in the subscribed library, so a create is
      // started. Otherwise the existing item is updated.
      if (subscribedItemIds.isEmpty()) {
         // The source library item didn't publish to subscribed library yet
         // Launch activity to create a new item on subscribed library
         PublishCreateActivity createActivity =
               new PublishCreateActivity(publisherItem, subscriptionContext, forceSyncContent,
                                         executionContext);
         ListenableFuture<Void> future = executor.submit(createActivity);
         // Create and update register under the same key, so phasePublishItemResult reads either
         // one the same way.
         registerFuture(PUBLISH_ITEM_FUTURE, future);
      } else {
         // The source library item is already published into subscribed library
         // Find the subscribed item ID and sync delta to subscribed library
         URI subscribedItemId = URI.create(subscribedItemIds.get(0));
         // Start a new activity to perform the sync
         PublishUpdateActivity updateActivity =
               new PublishUpdateActivity(publisherItem, subscribedItemId, subscriptionContext,
                                         forceSyncContent, executionContext);
         ListenableFuture<Void> future = executor.submit(updateActivity);
         registerFuture(PUBLISH_ITEM_FUTURE, future);
      }

      // Move to next phase to continue
      return PHASES.phasePublishItemResult();
   }

   public Phase phasePublishItemResult() {
      try {
         // A failure of the create or update activity becomes the failure of this activity, which
         // the parent then collects per subscription.
         getFutureResult(PUBLISH_ITEM_FUTURE);
         logger.info("Finished publishing item {} in library {} to subscribed library {} for "
                     + "subscription {}", publisherItem.getId(), publishedLibrary.getId(),
                     subscription.getSubscribedLibraryId(), subscription.getId());
      } catch (ExecutionException e) {
         logger.error("Publishing of library item {} to subscription {} failed.",
                      publisherItem.getId(), subscription.getId(), e);
         return finish(ExceptionUtils.unwrap(e));
      }

      return finish();
   }

   @Override
   public void postSuccessAuditEvent(Void result) {
      // Post audit event for successfully publishing the item in subscribed library.
      eventHelper.postInfoEvent(
            ContentLibraryEventHelper.EventConstants.PUBLISH_LIBRARY_ITEM_SUBSCRIPTION,
            buildAuditEvent());
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      // Post audit event for failing to publish the item in subscribed library.
      eventHelper.postErrorEvent(
            ContentLibraryEventHelper.EventConstants.PUBLISH_LIBRARY_ITEM_SUBSCRIPTION_FAIL,
            buildAuditEvent());
   }

   /**
    * Builds the audit event.
    *
    * @return audit event created from activity result.
    */
   private ContentLibraryAuditEvent buildAuditEvent() {
      return new ContentLibraryAuditEvent.Builder()
            .targetRef(getTarget())
            .targetName(getTargetName())
            .argTaskId((ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()))
            .argLibraryId(publishedLibrary.getId())
            .argLibraryName(publishedLibrary.getName())
            .argItemId(URI.create(publisherItem.getId()))
            .argItemName(publisherItem.getName())
            .argSubscribedLibraryId(subscription.getSubscribedLibraryId())
            .argSubscribedLibraryName(subscription.getSubscribedLibraryName())
            .argSubscriberVcenterHostname(subscription.getSubscriberVcenterHostname())
            .build();
   }

   /**
    * Saves the subscription after its subscribed library name was updated.
    *
    * @param publishedLibraryId published library ID
    */
   private void saveSubscription(URI publishedLibraryId) {
      // Saves the whole entity. The only field changed before this call is the subscribed library
      // name.
      subscriptionRepository.save(subscription);
      logger.debug("Updated the subscribed library name to {} of subscription {} for published "
                   + "library {}.", subscription.getSubscribedLibraryName(), subscription.getId(),
                   publishedLibraryId);
   }

   /**
    * Converts subscription to subscription context for placement information.
    *
    * @param subscribedLibrary subscribed library
    * @param subscriptionEntity subscription
    * @return converted subscription context
    */
   private SubscriptionContext toSubscriptionContext(LibraryModel subscribedLibrary,
                                                     SubscriptionEntity subscriptionEntity) {
      // Get placement information from subscription
      SubscriptionsTypes.PlacementInfo placementInfo = new SubscriptionsTypes.PlacementInfo();
      // Placement IDs are copied as stored and may be null.
      placementInfo.setFolder(subscriptionEntity.getFolderId());
      placementInfo.setCluster(subscriptionEntity.getClusterId());
      placementInfo.setResourcePool(subscriptionEntity.getResourcePoolId());
      placementInfo.setHost(subscriptionEntity.getHostId());
      placementInfo.setNetwork(subscriptionEntity.getNetworkId());
      return new SubscriptionContext(subscribedLibrary, placementInfo,
                                     subscriptionEntity.getSubscriberServerGuid().toString());
   }
}
