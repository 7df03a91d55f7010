package com.vmware.cl.subscriptions.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepositoryUtil;
import com.vmware.cl.subscriptions.server.PublisherLibraryItem;
import com.vmware.cl.subscriptions.server.PublisherServer;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryAuditEvent;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.library.ItemTypes;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.task.impl.TaskSimpleActivityHook;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.activation.Activation;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to publish a library item the server has the item and issue publish request to each
 * subscription asynchronously through {@link PublishLibraryItemSubscriptionActivity}. Once each
 * subscription completes publish, the activity records the result and waits until all the
 * subscriptions finish processing. If there is any subscription fails to publish, the activity
 * finishes with an error; otherwise the activity succeeds.
 */
@PropagateCancelation
@TransientActivity
public class PublishLibraryItemActivity extends SimpleTaskActivity<Void>
                                        implements AuditableSimpleActivity<Void> {

   /**
    * Phase methods are named through this instance, as in PHASES.phaseCompletion(), to pick the
    * phase that runs next.
    */
   private static final PublishLibraryItemActivity PHASES =
         Phases.of(PublishLibraryItemActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(PublishLibraryItemActivity.class);
   private static final String PUBLISH_ITEM_ACTIVITY_HANDLE = "publish:item:";

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private SubscriptionRepositoryUtil subscriptionRepoUtil;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private PublisherServer publisherServer;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   private URI publishedItemId;
   private boolean forceSyncContent;
   private List<ItemTypes.DestinationSpec> subscriptions;
   private ExecutionContext executionContext;

   private URI publishedLibraryId;
   private LibraryEntity publishedLibraryEntity;
   private Map<URI, SubscriptionEntity> subscriptionMap;
   private PublisherLibraryItem publisherItem;

   /**
    * Empty constructor.
    */
   public PublishLibraryItemActivity() {
   }

   /**
    * Constructs the activity.
    *
    * <p>Constructs the activity with the given ID of the library item to publish, the
    * subscriptions to publish the item to and the force sync flag.
    *
    * @param itemId item ID to publish
    * @param forceSyncContent true if force sync content flag is specified
    * @param subscriptions list of subscriptions to publish the item to
    */
   public PublishLibraryItemActivity(URI itemId,
                                     boolean forceSyncContent,
                                     List<ItemTypes.DestinationSpec> subscriptions,
                                     ExecutionContext executionContext) {
      // The handle joins the prefix with the item ID, for example "publish:item:" followed by the
      // item URI. The item ID is also passed as the activity's ID.
      super(ClsIdUtils.generateUniqueActivityHandle(PUBLISH_ITEM_ACTIVITY_HANDLE + itemId),
            itemId, "com.vmware.content.LibraryItem.Publish", null);
      this.publishedItemId = itemId;
      this.forceSyncContent = forceSyncContent;
      // If subscriptions list is null, we use it as an empty list
      this.subscriptions = subscriptions != null? subscriptions : Collections.emptyList();
      this.executionContext = executionContext;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryItemMoref(publishedItemId));
   }

   @Override
   public void initTargetName() {
      // publishedLibraryId is set only here, and both phaseBegin and the audit event read it.
      LibraryItemModel itemModel = libraryItemValidator.checkLibraryItemExists(publishedItemId);

      // Set the item name
      setTargetName(itemModel.getName());

      // Record the library ID of the item
      publishedLibraryId = itemModel.getLibraryId();
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public Phase phaseBegin() {
      publisherItem = publisherServer.getItem(publishedItemId);
      publishedLibraryEntity = libraryValidator.checkLibraryExists(publishedLibraryId);
      // URI.create throws IllegalArgumentException if a subscription string is not a valid URI,
      // and this happens before any activity is submitted.
      List<URI> subscriptionIds = subscriptions.stream()
            .map(s -> URI.create(s.getSubscription()))
            .collect(Collectors.toList());
      logger.debug("Publishing item {} in library {} to subscriptions {}", publishedItemId,
                   publishedLibraryId, subscriptionIds);
      // Get subscriptions for published item from input
      subscriptionMap = subscriptionRepoUtil.getSubscriptions(publishedLibraryId, subscriptionIds);

      List<SimpleTaskActivity.ActivityCost> activityCostList = new ArrayList<>();
      // Create a subscription activity for each subscription and submit to executor
      for (SubscriptionEntity subscriptionEntity : subscriptionMap.values()) {
         // Clear the root task reference and activation objects current thread
         // for passing to PublishLibraryItemSubscriptionActivity
         TaskSimpleActivityHook.clearRootTask();
         // Each subscription activity gets its own random activation ID but keeps the current
         // operation ID. This runs on every pass of the loop, so no two children share an
         // activation.
         Activation.set(UUID.randomUUID().toString(), Activation.getOperationId());
         PublishLibraryItemSubscriptionActivity activity =
               new PublishLibraryItemSubscriptionActivity(
                     publisherItem, forceSyncContent, publishedLibraryEntity, subscriptionEntity,
                     executionContext);
         // One cost entry per submitted activity, so each subscription counts toward the overall
         // progress.
         activityCostList.add(new SimpleTaskActivity.ActivityCost(activity));
         // Each subscription activity is submitted as soon as it is built, so they run
         // concurrently. Their results are read in phaseCompletion.
         ListenableFuture<Void> future = executor.submit(activity);
         // phaseCompletion turns this key back into a URI and looks it up in subscriptionMap, so
         // the key must be the string form of that subscription's map key.
         registerFuture(subscriptionEntity.getId().toString(), future);
      }
      // Add subscription activities to track progress
      trackWeightedProgress(activityCostList);

      return PHASES.phaseCompletion();
   }

   public Phase phaseCompletion() {
      // Retrieve publish activity result by subscription
      List<LocalizableMessage> messageList = new ArrayList<>();
      // Every completed subscription is checked, so one failure does not hide the others. The
      // messages from all failed subscriptions are gathered into a single error.
      for (String subscriptionId : getCompletedFutures()) {
         try {
            // The result is Void and is read only so that a failed subscription shows up as an
            // ExecutionException.
            getFutureResult(subscriptionId);
         } catch (ExecutionException e) {
            logger.error("Publishing of library item {} to subscription {} failed.", publishedItemId,
                         subscriptionId, e);
            SubscriptionEntity subscriptionEntity =
                  subscriptionMap.get(URI.create(subscriptionId));
            Error error = buildVapiError(subscriptionEntity, e);
            // Add error to the message list
            messageList.addAll(error.getMessages());
         }
      }
      // With no failures, or with no subscriptions at all, the activity finishes successfully. Two
      // failed subscriptions give one Error that holds the messages of both.
      if (!messageList.isEmpty()) {
         // Construct the final error
         return finish(VapiErrorBuilder.build(Error.class, messageList));
      }
      return finish();
   }

   @Override
   public void postSuccessAuditEvent(Void result) {
      // Post audit event for successfully publishing the item.
      eventHelper.postInfoEvent(ContentLibraryEventHelper.EventConstants.PUBLISH_LIBRARY_ITEM,
                                buildAuditEvent());
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      // Post audit event for failing to publish the item.
      eventHelper.postErrorEvent(ContentLibraryEventHelper.EventConstants.PUBLISH_LIBRARY_ITEM_FAIL,
                                 buildAuditEvent());
   }

   /**
    * Builds the audit event.
    *
    * @return audit event created from activity result.
    */
   private ContentLibraryAuditEvent buildAuditEvent() {
      // publisherItem and publishedLibraryEntity are set only in phaseBegin, so an audit event
      // built before then carries null names instead of failing.
      String publishedItemName = publisherItem != null ? publisherItem.getName() : null;
      String publishedLibraryName = publishedLibraryEntity != null ?
            publishedLibraryEntity.getName() : null;
      return new ContentLibraryAuditEvent.Builder()
            .targetRef(getTarget())
            .targetName(getTargetName())
            .argTaskId((ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()))
            .argLibraryId(publishedLibraryId)
            .argLibraryName(publishedLibraryName)
            .argItemId(publishedItemId)
            .argItemName(publishedItemName)
            .build();
   }

   /**
    * Build a VAPI Error from the exception provided.
    *
    * @param subscription subscription entity
    * @param e the {@link Exception}
    * @return a VAPI {@link Error}
    */
   private Error buildVapiError(SubscriptionEntity subscription,
                                Exception e) {
      // A missing hostname becomes an empty string, so this message argument is never null.
      String hostname = subscription.getSubscriberVcenterHostname() != null ?
            subscription.getSubscriberVcenterHostname(): "";
      // The arguments are positional and must match the placeholders of
      // publish_item_subscription_failed: item name, item ID, subscribed library name, subscribed
      // library ID, hostname, then the cause's message.
      return VapiErrorBuilder.build(Error.class, MessageKeys.publish_item_subscription_failed,
                                    new Object[] {
                                          publisherItem.getName(),
                                          publisherItem.getId(),
                                          subscription.getSubscribedLibraryName(),
                                          subscription.getSubscribedLibraryId(),
                                          hostname,
                                          ExceptionUtils.getMessage(e)
                                    });
   }
}
