/*
 * Deletes one subscribed item on the subscriber server in two phases. phaseBegin borrows a vAPI
 * handle for the subscription's server, issues an asynchronous delete for the item id, and
 * registers its future under a key. phaseDeleteSubscribedItemResult waits on that future, logs the
 * deletion and finishes.
 */
package com.vmware.cl.subscriptions.activities;

import com.vmware.cl.typeadapter.SubscriptionContext;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.contentinternal.library.SubscribedItems;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
@PropagateCancelation
class PublishDeleteActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(
      PublishDeleteActivity.class);
   private static final PublishDeleteActivity PHASES =
      Phases.of(PublishDeleteActivity.class);

   private static final String PUBLISH_DELETE_ACTIVITY_HANDLE = "publish:delete:";
   private static final String DELETE_SUBSCRIBED_ITEM_FUTURE = "delete-subscribed-item-future";

   @Autowired
   private VapiHandleFactory vapiHandleFactory;

   private URI subscribedItemId;
   private SubscriptionContext subscriptionContext;
   private ExecutionContext executionContext;

   public PublishDeleteActivity() {
   }

   public PublishDeleteActivity(URI subscribedItemId,
                                SubscriptionContext subscriptionContext,
                                ExecutionContext executionContext) {
      // The handle is built from the prefix, the subscribed item URI and the subscription id
      // before generateUniqueActivityHandle is applied, e.g. publish:delete:item-3:sub-9.
      super(ClsIdUtils.generateUniqueActivityHandle(
         PUBLISH_DELETE_ACTIVITY_HANDLE + subscribedItemId + ":" +
         subscriptionContext.getSubscriptionId()),
            ClsIdUtils.generateId());
      this.subscribedItemId = subscribedItemId;
      this.subscriptionContext = subscriptionContext;
      this.executionContext = executionContext;
   }

   public Phase phaseBegin() {
      // The handle is closed when this block returns, after the delete has been sent and its
      // future registered.
      try (VapiHandle subscriberVapiHandle = vapiHandleFactory.borrow(
              subscriptionContext.getServerGuid(), executionContext)) {
         SubscribedItems subscribedItemsService =
            subscriberVapiHandle.getService(SubscribedItems.class);
         AsyncCallbackFuture<Void> future = subscriberVapiHandle.createTrackedFuture();
         // The service takes the item id as a string, so the URI is converted back with toString.
         subscribedItemsService.delete(subscribedItemId.toString(), future);
         registerFuture(DELETE_SUBSCRIBED_ITEM_FUTURE, future);
         return PHASES.phaseDeleteSubscribedItemResult();
      }
   }

   public Phase phaseDeleteSubscribedItemResult() {
      // The Void result is ignored; the call makes the phase wait for the delete, so the log line
      // and finish below run only after it has completed.
      getUncheckedFutureResult(DELETE_SUBSCRIBED_ITEM_FUTURE);
      logger.debug("Delete subscribed item {} in library {} for subscription {}",
                   subscribedItemId, subscriptionContext.getSubscribedLibraryId(),
                   subscriptionContext.getSubscriptionId());

      return finish();
   }

}
