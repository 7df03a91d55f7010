/*
 * Creates a subscribed item on the subscriber server for one publisher library item, then
 * publishes its content through a child update activity, in three chained phases. phaseBegin sends
 * an asynchronous create call and stores its future under a key. phaseCreateSubscribedItemResult
 * checks for cancellation, reads the new item id from that future, and submits a
 * PublishUpdateActivity whose future is stored under a second key. phasePublishUpdateResult waits
 * on that second future and finishes. The constructor's arguments are kept in fields so each later
 * phase can use them.
 */
package com.vmware.cl.subscriptions.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.subscriptions.server.PublisherLibraryItem;
import com.vmware.cl.typeadapter.SubscriptionContext;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.contentinternal.library.SubscribedItems;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;

import java.net.URI;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
@PropagateCancelation
class PublishCreateActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerFactory.getLogger(PublishCreateActivity.class);
   /**
    * Calling a phase method on this instance yields the Phase that names the next step, as the
    * return statements below do.
    */
   private static final PublishCreateActivity PHASES =
      Phases.of(PublishCreateActivity.class);

   private static final String PUBLISH_CREATE_ACTIVITY_HANDLE = "publish:create:";

   private static final String CREATE_SUBSCRIBED_ITEM_FUTURE = "create-subscribed-item-future";
   private static final String PUBLISH_UPDATE_FUTURE = "publish-update-future";

   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private VapiHandleFactory vapiHandleFactory;

   private PublisherLibraryItem publisherItem;
   private SubscriptionContext subscriptionContext;
   private boolean forceSyncContent;
   private ExecutionContext executionContext;

   public PublishCreateActivity() {
   }

   public PublishCreateActivity(PublisherLibraryItem publisherItem,
                                SubscriptionContext subscriptionContext,
                                boolean forceSyncContent,
                                ExecutionContext executionContext) {
      // The handle joins the prefix, item id and subscription id before
      // generateUniqueActivityHandle is applied, e.g. item item-1 and subscription sub-9 give
      // publish:create:item-1:sub-9; the second id is generated separately.
      super(ClsIdUtils.generateUniqueActivityHandle(
         PUBLISH_CREATE_ACTIVITY_HANDLE + publisherItem.getId() + ":"
            + subscriptionContext.getSubscriptionId()),
            ClsIdUtils.generateId());
      this.publisherItem = publisherItem;
      this.subscriptionContext = subscriptionContext;
      this.forceSyncContent = forceSyncContent;
      this.executionContext = executionContext;
   }

   /**
    * Throws CancellationException when the activity has been canceled, which ends the phase chain
    * before any more work starts.
    */
   private void cancelIfRequired() {
      if (isCanceled()) {
         logger.info("PublishCreateActivity cancelled.");
         throw new CancellationException();
      }
   }

   public Phase phaseBegin() {
      SubscribedItemsTypes.CreateSpec createSpec = new SubscribedItemsTypes.CreateSpec();
      createSpec.setClientToken(ClsIdUtils.generateUniqueClientToken().toString());
      createSpec.setSubscribedLibrary(subscriptionContext.getSubscribedLibraryId());
      createSpec.setSourceLibraryItem(publisherItem.getId());
      createSpec.setName(publisherItem.getName());
      createSpec.setDescription(publisherItem.getDescription());
      createSpec.setType(publisherItem.getType());
      // The metadata version is sent as text, e.g. 7 becomes "7", while the generation number is
      // passed unchanged.
      createSpec.setMetadataVersion(Long.toString(publisherItem.getMetadataVersion()));
      createSpec.setMetadataGenerationNum(publisherItem.getMetadataGenerationNum());

      // The handle is borrowed for the subscriber's server and closed when this block exits, right
      // after the create has been issued and its future registered, before the result is read in
      // the next phase.
      try (VapiHandle subscriberVapiHandle = vapiHandleFactory.borrow(
         subscriptionContext.getServerGuid(), executionContext)) {
         SubscribedItems subscribedItemsService =
            subscriberVapiHandle.getService(SubscribedItems.class);
         AsyncCallbackFuture<String> future = subscriberVapiHandle.createTrackedFuture();
         subscribedItemsService.create(createSpec, future);
         registerFuture(CREATE_SUBSCRIBED_ITEM_FUTURE, future);
         return PHASES.phaseCreateSubscribedItemResult();
      }
   }

   public Phase phaseCreateSubscribedItemResult() {
      // Checking here means a canceled activity never submits the child update activity.
      cancelIfRequired();

      // Yields the id the subscriber assigned to the new item; a failed create surfaces from this
      // call rather than from phaseBegin.
      String subscribedItemId = getUncheckedFutureResult(CREATE_SUBSCRIBED_ITEM_FUTURE);
      logger.info("Publisher item {}: Created new subscribed item {} " +
                     "in subscribed library {} for subscription {}",
                  publisherItem.getId(), subscribedItemId,
                  subscriptionContext.getSubscribedLibraryId(),
                  subscriptionContext.getSubscriptionId());
      // The id is parsed with URI.create, which throws IllegalArgumentException if it is not a
      // valid URI; the same context and forceSyncContent flag are passed on.
      PublishUpdateActivity publishUpdateActivity = new PublishUpdateActivity(
         publisherItem, URI.create(subscribedItemId),
         subscriptionContext, forceSyncContent, executionContext);
      ListenableFuture<Void> future = executor.submit(publishUpdateActivity);
      registerFuture(PUBLISH_UPDATE_FUTURE, future);
      return PHASES.phasePublishUpdateResult();
   }

   public Phase phasePublishUpdateResult() {
      // The Void value is discarded; the call makes this activity finish only after the child
      // update has completed.
      getUncheckedFutureResult(PUBLISH_UPDATE_FUTURE);
      return finish();
   }

}
