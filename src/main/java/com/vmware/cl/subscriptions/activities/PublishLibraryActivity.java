/*
 * Publishes a local library to a set of its subscriptions by fanning out one child activity per
 * subscription and gathering their outcomes into one result. phaseBegin and the audit events rely
 * on the library entity that initTargetName loads. phaseBegin looks up the subscriptions and
 * builds an id-keyed map of the library's items. It then submits a
 * PublishLibrarySubscriptionActivity for each subscription, registering its future under the
 * subscription id. phaseCompletion reads every completed future and merges all failures into a
 * single error, and the success and failure audit events are built from the same target and
 * library data.
 */
package com.vmware.cl.subscriptions.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepositoryUtil;
import com.vmware.cl.subscriptions.server.PublisherLibraryItem;
import com.vmware.cl.subscriptions.server.PublisherLibraryItems;
import com.vmware.cl.subscriptions.server.PublisherServer;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryAuditEvent;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.LocalLibraryTypes;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Publish all the items in a local library to all subscriptions or a subset.
 */
@TransientActivity
@PropagateCancelation
public class PublishLibraryActivity extends SimpleTaskActivity<Void> implements AuditableSimpleActivity<Void> {

   private static final PublishLibraryActivity PHASES = Phases.of(PublishLibraryActivity.class);
   private final static Logger logger = LoggerFactory.getLogger(PublishLibraryActivity.class);

   private static final String PUBLISH_LIBRARY_ACTIVITY_HANDLE_HEADER = "publish:lib:";

   @Autowired
   private SimpleActivityExecutor executor;
   @Autowired
   private LibraryValidator libraryValidator;
   @Autowired
   private IdUtilityService idUtilityService;
   @Autowired
   private SubscriptionRepositoryUtil subscriptionRepoUtil;
   @Autowired
   private PublisherServer publisherServer;
   @Autowired
   private ContentLibraryEventHelper eventHelper;

   private URI libraryId;
   private ExecutionContext executionContext;
   private LibraryEntity publishedLibraryEntity;
   private List<LocalLibraryTypes.DestinationSpec> subscriptions;
   /**
    * Filled in phaseBegin and read in phaseCompletion to turn a failed future's key back into its
    * subscription entity.
    */
   private Map<URI, SubscriptionEntity> subscriptionMap;

   public PublishLibraryActivity(){
   }

   /**
    * Initializes the fields for PublishLibraryActivity
    * @param libraryId : local library id.
    * @param subscriptions : list of subscriptions.
    * @param executionContext : execution context
    */
   public PublishLibraryActivity(URI libraryId,
                                 List<LocalLibraryTypes.DestinationSpec> subscriptions,
                                 ExecutionContext executionContext) {
      // The handle is the prefix followed by the library id, e.g. publish:lib:lib-1, before
      // generateUniqueActivityHandle is applied; libraryId is also passed as the entity id that
      // initTargetName reads back with getEntityIdAsUri.
      super(ClsIdUtils.generateUniqueActivityHandle(
                   PUBLISH_LIBRARY_ACTIVITY_HANDLE_HEADER + libraryId),
            libraryId, "com.vmware.content.Library.Publish", null);
      this.executionContext = executionContext;
      this.libraryId = libraryId;
      // Keeps subscriptions non-null so phaseBegin can stream it without a check.
      this.subscriptions = subscriptions != null ? subscriptions : Collections.emptyList();
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryMoref(libraryId));
   }

   @Override
   public void initTargetName() {
      // Stores the returned entity because phaseBegin, buildVapiError and buildAuditEvent all read
      // it later.
      publishedLibraryEntity = libraryValidator.checkLibraryExists(getEntityIdAsUri());
      setTargetName(publishedLibraryEntity.getName());
   }

   @Override
   public Phase phaseBegin() {
      // Each destination's subscription string is parsed with URI.create, which throws
      // IllegalArgumentException for an invalid id.
      List<URI> subscriptionIds = subscriptions.stream()
         .map( s -> URI.create(s.getSubscription()))
         .collect(Collectors.toList());
      logger.debug("Publishing library {} to subscriptions {}",
                   libraryId, subscriptionIds);
      // Only the returned map decides which subscriptions get a child activity; the requested ids
      // are simply handed to the lookup.
      subscriptionMap =
         subscriptionRepoUtil.getSubscriptions(libraryId, subscriptionIds);
      PublisherLibraryItems items = publisherServer.getItems(publishedLibraryEntity.getId());
      // The item list is fetched once and shared by all subscriptions through the copies made
      // below.
      Map<String, PublisherLibraryItem> pubItemsById = getItemsById(items.getItems());
      for (SubscriptionEntity subscriptionEntity : subscriptionMap.values()) {
         // Set task parameters for SimpleTaskActivity to create a new task for each subscription
         TaskSimpleActivityHook.clearRootTask();
         // Runs once per subscription, so each child starts under its own random activation id
         // while keeping the current operation id.
         Activation.set(UUID.randomUUID().toString(), Activation.getOperationId());
         // Each child gets its own map copy, so changes one child makes to its map cannot affect
         // another; the item objects themselves are still shared.
         Map<String, PublisherLibraryItem> pubItemsByIdCopy = new HashMap<>(pubItemsById);
         PublishLibrarySubscriptionActivity publishLibSubActivity =
            new PublishLibrarySubscriptionActivity(
               publishedLibraryEntity, subscriptionEntity, pubItemsByIdCopy, executionContext);
         ListenableFuture<Void> future = executor.submit(publishLibSubActivity);
         // Futures are keyed by the string form of the subscription id; phaseCompletion parses the
         // key back into a URI to find the entity.
         registerFuture(subscriptionEntity.getId().toString(), future);
      }
      return PHASES.phaseCompletion();
   }

   public Phase phaseCompletion() {
      List<LocalizableMessage> messageList = new ArrayList<>();
      // A failed future does not stop the loop: each ExecutionException adds its messages to the
      // list, so if two of three subscriptions fail, the final error carries the messages of both.
      for (String subscriptionId : getCompletedFutures()) {
         try {
            getFutureResult(subscriptionId);
         } catch (ExecutionException e) {
            logger.error("Publishing of library {} to subscription {} failed.",
                         libraryId, subscriptionId, e);
            SubscriptionEntity subscription =
               subscriptionMap.get(URI.create(subscriptionId));
            com.vmware.vapi.std.errors.Error error = buildVapiError(subscription, e);
            messageList.addAll(error.getMessages());
         }
      }
      if (!messageList.isEmpty()) {
         // All collected messages are returned as one Error; the activity finishes successfully
         // only when none were collected.
         return finish(VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, messageList));
      }
      return finish();
   }

   @Override
   public void postSuccessAuditEvent(Void result) {
      eventHelper.postInfoEvent(ContentLibraryEventHelper.EventConstants.PUBLISH_LIBRARY, buildAuditEvent());
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      eventHelper.postErrorEvent(
              ContentLibraryEventHelper.EventConstants.PUBLISH_LIBRARY_FAIL, buildAuditEvent());
   }

   /**
    * Reads publishedLibraryEntity, so it depends on initTargetName having run; the task reference
    * is the hook state stored under the TASK_MOREF parameter name.
    */
   private ContentLibraryAuditEvent buildAuditEvent() {
      return new ContentLibraryAuditEvent.Builder()
              .targetRef(getTarget())
              .targetName(getTargetName())
              .argTaskId((ManagedObjectReference) getHookState(SimpleTaskActivity.TaskParameters.TASK_MOREF.toString()))
              .argLibraryId(publishedLibraryEntity.getId())
              .argLibraryName(publishedLibraryEntity.getName())
              .build();
   }

   /**
    * Construct Error object.
    * @param subscription : Subscription entity
    * @param e : Exception thrown.
    * @return : Error object.
    */
   private com.vmware.vapi.std.errors.Error buildVapiError(
      SubscriptionEntity subscription, Exception e) {
      // A null subscriber hostname becomes an empty string, so no message argument is null.
      String hostname = subscription.getSubscriberVcenterHostname() != null ?
         subscription.getSubscriberVcenterHostname() : "";
      // The arguments follow the message key's order: library name and id, subscribed library name
      // and id, hostname, then the exception's message.
      return VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class,
                                    MessageKeys.publish_library_subscription_failed,
                                    publishedLibraryEntity.getName(),
                                    publishedLibraryEntity.getId(),
                                    subscription.getSubscribedLibraryName(),
                                    subscription.getSubscribedLibraryId(),
                                    hostname,
                                    ExceptionUtils.getMessage(e));
   }

   /**
    * Creates a map of items in the publisher library with item ID as key.
    * @param itemsList : List of PublisherLibraryItem
    * @return map of type <String, PublisherLibraryItem> containing items.
    */
   private static Map<String, PublisherLibraryItem> getItemsById(
      Iterable<PublisherLibraryItem> itemsList) {
      // An empty list yields an empty map; if two items share an id, the later one replaces the
      // earlier.
      Map<String, PublisherLibraryItem> idMap = new HashMap<>();
      for (PublisherLibraryItem item : itemsList) {
         String identifier = item.getId();
         idMap.put(identifier, item);
      }
      return idMap;
   }
}
