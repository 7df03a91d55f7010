package com.vmware.cl.subscriptions.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.subscriptions.server.PublisherLibraryItem;
import com.vmware.cl.subscriptions.server.PublisherTag;
import com.vmware.cl.typeadapter.SubscriptionContext;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.Item;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.library.SubscribedItems;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.PhaseExceptions;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Transient activity that brings one subscribed item up to date with its publisher item. It runs
 * as a chain of phases: set type metadata, read the subscribed item, check content on disk,
 * publish type content, and set the subscribed item. Steps that need a type adapter are skipped
 * when none is registered for the item type.
 */
@PropagateCancelation
@TransientActivity
class PublishUpdateActivity extends SimpleActivity<Void> {

   /**
    * Phase proxy. Calling a phase method on it names the next phase to run once the registered
    * future completes, instead of running that method now.
    */
   private static final PublishUpdateActivity PHASES =
         Phases.of(PublishUpdateActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(PublishUpdateActivity.class);
   private static final String PUBLISH_UPDATE_ACTIVITY_HANDLE = "publish:update:";

   private static final String SET_TYPE_METADATA_FUTURE = "set-type-metadata-future";
   private static final String GET_SUBSCRIBED_ITEM_FUTURE = "get-subscribed-item-future";
   private static final String CHECK_SUBSCRIBED_ITEM_CONTENT_FUTURE = "check-subscribed-item-content-future";
   private static final String PUBLISH_TYPE_CONTENT_FUTURE = "publish-type-content-future";
   private static final String SET_SUBSCRIBED_ITEM_FUTURE = "set-subscribed-item-future";

   @Autowired
   private VapiHandleFactory vapiHandleFactory;

   @Autowired
   private TypeAdapterManager typeAdapterManager;

   @Autowired
   private AuthenticationUtil authenticationUtil;

   private PublisherLibraryItem publisherItem;
   private URI subscribedItemId;
   private SubscriptionContext subscriptionContext;
   private boolean forceSyncContent;

   private ExecutionContext executionContext;
   private ExecutionContext.SecurityContext samlSecurityContext;

   private SubscribedItemsTypes.SetSpec setSpec;
   private TypeAdapter typeAdapter;
   private boolean isContentOutdated;

   public PublishUpdateActivity() {
      super();
   }

   public PublishUpdateActivity(
         PublisherLibraryItem publisherItem,
         URI subscribedItemId,
         SubscriptionContext subscriptionContext,
         boolean forceSyncContent,
         ExecutionContext executionContext
         ) {

      // The handle seed is "publish:update:<publisher item id>:<subscription id>", and it is
      // passed through generateUniqueActivityHandle.
      super(ClsIdUtils.generateUniqueActivityHandle(
            new StringBuilder(PUBLISH_UPDATE_ACTIVITY_HANDLE)
            .append(publisherItem.getId()).append(":")
            .append(subscriptionContext.getSubscriptionId()).toString()),
            ClsIdUtils.generateId());
        this.executionContext = executionContext;
        this.publisherItem = publisherItem;
        this.subscriptionContext = subscriptionContext;
        this.subscribedItemId = subscribedItemId;
        this.forceSyncContent = forceSyncContent;
   }

   /**
    * Each result phase calls this before reading its future, so a cancelled activity stops there
    * instead of starting the next remote call.
    */
   private void cancelIfRequired() {
      if (isCanceled()) {
         logger.info("PublishUpdateActivity cancelled.");
         throw new CancellationException();
      }
   }

   public Phase phaseBegin() {
      setSpec = toSetSpec(publisherItem);
      // The adapter may be null. The phases below then skip type metadata, the content check and
      // content publishing, and only set the subscribed item.
      typeAdapter = typeAdapterManager.lookup(setSpec.getType());
      return setTypeMetadata();
   }

   /**
    * If required, set the extra type metadata for the subscribed item.
    */
   private Phase setTypeMetadata() {
      // Set the extra type based metadata on the subscribed item.
      if (typeAdapter != null) {
         ListenableFuture<Void> setTypeMetadataFuture =
               typeAdapter.setTypeMetadata(URI.create(publisherItem.getId()), setSpec);

         registerFuture(SET_TYPE_METADATA_FUTURE, setTypeMetadataFuture);
         return PHASES.phaseSetTypeMetadataResult();
      }

      return getSubscribedItem();
   }

   /**
    * Waits for setTypeMetadata to be finished.
    */
   public Phase phaseSetTypeMetadataResult() {
      cancelIfRequired();

      // This is just to process the exceptions if thrown during setTypeMetadata.
      // We don't need to proceed if there are any exceptions.
      getUncheckedFutureResult(SET_TYPE_METADATA_FUTURE);

      return getSubscribedItem();
   }

   /**
    * Gets the existing state of the subscribed item content library.
    */
   @SneakyThrows
   private Phase getSubscribedItem() {
      try (VapiHandle vapiHandle =
            vapiHandleFactory.borrow(subscriptionContext.getServerGuid(), executionContext)) {
         Item itemService = vapiHandle.getService(Item.class);

         AsyncCallbackFuture<ItemModel> getSubscribedItemFuture = vapiHandle.createTrackedFuture();
         // Get the subscribed library item.
         itemService.get(subscribedItemId.toString(), getSubscribedItemFuture);
         registerFuture(GET_SUBSCRIBED_ITEM_FUTURE, getSubscribedItemFuture);
         return PHASES.phaseGetSubscribedItemResult();
      }
   }

   /**
    * Waits for get subscribed item to be finished
    * and decides on the optimizations on the sync based on the 'Force SyncContent' flag.
    */
   public Phase phaseGetSubscribedItemResult() {
      cancelIfRequired();

      ItemModel subscribedItemInfo = getUncheckedFutureResult(GET_SUBSCRIBED_ITEM_FUTURE);

      // The publisher version is always a decimal string (see toSetSpec), so it is never null
      // here. For example, publisher "7" against subscribed "6" is outdated. A null subscribed
      // version also counts as outdated.
      isContentOutdated =
            !setSpec.getContentVersion().equals(subscribedItemInfo.getContentVersion());

      boolean onDemand = subscriptionContext.getSubscriptionInfo().getOnDemand();

      logger.debug("Publisher item {}: Subscribed item {} is force synced = {}, "
            + "on-demand = {}, content outdated = {}",
            publisherItem.getId(), subscribedItemId, forceSyncContent, onDemand, isContentOutdated);

      // No need to check the contentVersion of the item.
      // Sync the content of the item.
      if (onDemand && forceSyncContent) {
         return checkSubscribedItemContent();
      }

      // If the item is not on-demand, then optimize the sync using content version.
      if (!onDemand) {
         if (isContentOutdated) {
            return publishTypeContent();
         } else {
            return checkSubscribedItemContent();
         }
      }

      // Sync the metadata alone of the item.
      return setSubscribedItem();
   }

   /**
    * Checks whether the subscribed item content exists or not to optimise the content sync.
    */
   private Phase checkSubscribedItemContent() {
      if (typeAdapter != null) {
         ListenableFuture<Boolean> checkSubscribedItemContent =
               typeAdapter.isSubscribedTypeContentOnDisk(subscribedItemId,
                     subscriptionContext, executionContext);

         registerFuture(CHECK_SUBSCRIBED_ITEM_CONTENT_FUTURE, checkSubscribedItemContent);
         return PHASES.phaseCheckSubscribedItemContent();
      }

      return setSubscribedItem();
   }

   /**
    * Depending on the content existence and whether the content is outdated or not,
    * optimises the content sync.
    */
   public Phase phaseCheckSubscribedItemContent() {
      cancelIfRequired();
      boolean isContentOnDisk = getUncheckedFutureResult(CHECK_SUBSCRIBED_ITEM_CONTENT_FUTURE);

      logger.debug("Publisher item {}: Subscribed item {} content is on-disk = {}",
            publisherItem.getId(), subscribedItemId, isContentOnDisk);

      // This publishes content when it is missing or outdated. Content that is present and current
      // gets a metadata-only update, even on a forced on-demand sync.
      if (!isContentOnDisk || (isContentOnDisk && isContentOutdated)) {
         return publishTypeContent();
      }

      return setSubscribedItem();
   }

   /**
    * Adds the type based content for a library item.
    */
   private Phase publishTypeContent() {
      if (typeAdapter != null) {
         // If the activity is SessionAuth type, the security
         // context will contain the session(JSESSIONID).
         // Store the SAML security context in order to use
         // the security context for further VAPI calls.
         if (AuthenticationUtil.isSessionAuth(executionContext)) {
            // This must run before setSubscribedItem. That method builds its execution context
            // from this field whenever it is non-null. The field is only set on this path and only
            // for session auth.
            samlSecurityContext =
                  authenticationUtil.getSamlSecurityContext(executionContext, IdUtils.getServerGuid());
         }

         ListenableFuture<Void> addLocaleFuture =
               typeAdapter.publishTypeContent(URI.create(publisherItem.getId()), subscribedItemId,
                     setSpec, subscriptionContext, executionContext);

         registerFuture(PUBLISH_TYPE_CONTENT_FUTURE, addLocaleFuture);
         return PHASES.phasePublishTypeContentResult();
      }

      return setSubscribedItem();
   }

   /**
    * Waits for publishTypeContent to finish.
    */
   @PhaseExceptions(Exception.class)
   public Phase phasePublishTypeContentResult() {
      cancelIfRequired();
      // This is just to process the exceptions if thrown during publishTypeContent.
      // We don't need to proceed if there are any exceptions.
      getUncheckedFutureResult(PUBLISH_TYPE_CONTENT_FUTURE);
      return setSubscribedItem();
   }

   /**
    * Updates the subscribed item content library to the new state.
    */
   @SneakyThrows
   private Phase setSubscribedItem() {
      // Without a SAML context, the original execution context is reused as is.
      ExecutionContext samlAuthExecutionContext = executionContext;
      // Set the schemeId from the creation time for SAML auth scheme.
      // Here we need to replace the securityContext and removes the other properties of
      // the security context other than the schemeId such as the session information,
      // conversationId, etc. These removed information will be set by the call context.
      if (samlSecurityContext != null) {
         samlAuthExecutionContext = new ExecutionContext(samlSecurityContext);
      }

      // The handle is closed when this block exits, which is right after the future is registered
      // and before it completes.
      try (VapiHandle vapiHandle =
            vapiHandleFactory.borrow(subscriptionContext.getServerGuid(), samlAuthExecutionContext)) {

         SubscribedItems subscribedItemsService = vapiHandle.getService(SubscribedItems.class);

         AsyncCallbackFuture<Void> setSubscribedItemFuture = vapiHandle.createTrackedFuture();
         subscribedItemsService.set(subscribedItemId.toString(), setSpec, setSubscribedItemFuture);

         registerFuture(SET_SUBSCRIBED_ITEM_FUTURE, setSubscribedItemFuture);

         return PHASES.phaseSetSubscribedItemResult();
      }
   }

   /**
    * End the activity.
    */
   @PhaseExceptions(Exception.class)
   public Phase phaseSetSubscribedItemResult() {
      cancelIfRequired();
      getUncheckedFutureResult(SET_SUBSCRIBED_ITEM_FUTURE);

      logger.info("Publisher item {}: Updated subscribed item {} in subscribed library "
            + "{} for subscription {}",
            publisherItem.getId(), subscribedItemId,
            subscriptionContext.getSubscribedLibraryId(),
            subscriptionContext.getSubscriptionId());

      return finish();
   }

   @Override
   public Phase phaseException(Throwable thrown, Phase phase) {
      // This handler builds the error reported for the whole activity. A template-specific message
      // is returned only when the spec names a target VM template.
      logger.error("Exception occurred in phase {}", phase, thrown);

      // By returning error messages with the vm template name on it,
      // provide the user the information about the vm template.
      // If the vm template is not set, primary error will be returned.
      if (setSpec.getTargetVmTemplate() != null) {
         logger.error("Publisher item {}: Failed to set subscribed item {} with vm template {}",
               publisherItem.getId(), subscribedItemId, setSpec.getTargetVmTemplate());

         com.vmware.vapi.std.errors.Error primaryError =
               ExceptionConverter.convertToVApiError(thrown);

         com.vmware.vapi.std.errors.Error secondaryError = VapiErrorBuilder.build(
               com.vmware.vapi.std.errors.Error.class,
               MessageKeys.publish_item_set_vmtx_subscribed_item_failed,
               setSpec.getName(),
               setSpec.getTargetVmTemplate(),
               subscriptionContext.getPlacementInfo().getFolder(),
               subscribedItemId);

         // The secondary message comes first and the original error's messages follow it, so the
         // template details lead.
         secondaryError.getMessages().addAll(primaryError.getMessages());

         return finish(secondaryError);
      }

      return finish(thrown);
   }

   /**
    * This builds the full spec sent to the subscribed item from the publisher item. It is also the
    * source of the content version compared in phaseGetSubscribedItemResult.
    */
   private SubscribedItemsTypes.SetSpec toSetSpec(PublisherLibraryItem publisherItem) {
      SubscribedItemsTypes.SetSpec setSpec =  new SubscribedItemsTypes.SetSpec();
      setSpec.setName(publisherItem.getName());
      setSpec.setDescription(publisherItem.getDescription());

      setSpec.setType(publisherItem.getType());

      // Long versions are sent as strings. For example, 12 becomes "12".
      setSpec.setContentVersion(Long.toString(publisherItem.getContentVersion()));
      setSpec.setMetadataVersion(Long.toString(publisherItem.getMetadataVersion()));
      setSpec.setMetadataGenerationNum(publisherItem.getMetadataGenerationNum());

      // Metadata is always sent as an empty list, never null.
      setSpec.setMetadata(new ArrayList<>());

      // Update the tags
      List<SubscribedItemsTypes.Tag> tags = new ArrayList<>(publisherItem.getTags().size());
      for (PublisherTag pTag : publisherItem.getTags()){
         SubscribedItemsTypes.Tag tag = new SubscribedItemsTypes.Tag();
         tag.setKey(pTag.getKey());
         tag.setValue(pTag.getValue());

         // Tags in the SYSTEM domain stay SYSTEM, all others become GENERAL.
         tag.setDomain("SYSTEM".equals(pTag.getDomain()) ?
                 SubscribedItemsTypes.Domain.SYSTEM :
                 SubscribedItemsTypes.Domain.GENERAL);
         tags.add(tag);
      }
      setSpec.setTags(tags);

      return setSpec;
   }
}
