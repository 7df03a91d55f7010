/*
 * Brings one item of a subscribed content library in line with its published source, as a
 * cancelable phased task. initTargetName loads the item into a field, and phaseBegin then reads it
 * to check that the owning library exists and is subscribed, so initTargetName must run first.
 * phaseSyncLibraryItem fetches the published library and item over a client, then submits either
 * an update or a delete activity to the shared executor and registers its future. phaseCompletion
 * waits on that future and finishes with its failure or with success. The audit hooks then publish
 * events that read the item and library fields set by the earlier steps.
 */
package com.vmware.cl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.converters.LibraryEntityToSubscriptionInfoConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.impl.ThrottleInfoFactory;
import com.vmware.cl.ispublishing.InvSvcPublisher;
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
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vcsp.activities.VcspDeleteActivity;
import com.vmware.cl.vcsp.activities.VcspUpdateActivity;
import com.vmware.cl.vcsp.clients.Client;
import com.vmware.cl.vcsp.clients.ClientFactory;
import com.vmware.cl.vcsp.model.VcspLibrary;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@PropagateCancelation
@TransientActivity
public class SyncLibraryItemActivity extends SimpleTaskActivity<Void> implements AuditableSimpleActivity<Void> {

   /**
    * Phase methods return calls on this object, such as PHASES.phaseCompletion(), to name the
    * phase that runs next.
    */
   private static final SyncLibraryItemActivity PHASES = Phases.of(SyncLibraryItemActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(SyncLibraryItemActivity.class);

   /**
    * Key under which phaseSyncLibraryItem registers the update or delete future and
    * phaseCompletion reads it back.
    */
   private static final String SYNC_FUTURE = "sync-future";
   /**
    * Prefix for the activity handle; the item id is appended before the handle is made unique.
    */
   private static final String SYNC_LIBRARY_ITEM_ACTIVITY_HANDLE_HEADER = "sync:item:";

   @Autowired
   private LibraryRepository libraryRepository;

   @Autowired
   private LibraryItemRepository libraryItemRepository;

   @Autowired
   private LibraryItemRepositoryUtil libraryItemRepositoryUtil;

   @Autowired
   private ClientFactory clientFactory;

   @Autowired
   protected InvSvcPublisher invSvcPublisher;

   @Autowired
   ChangeDataCapturer changeDataCapturer;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;

   @Autowired
   private SimpleActivityExecutor simpleExecutor;

   @Autowired
   private ThrottleInfoFactory throttleFactory;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private LibraryEntityToSubscriptionInfoConverter subscriptionInfoConverter;

   /**
    * Loaded in initTargetName and read by phaseBegin and postEvent.
    */
   private LibraryItemModel item;
   /**
    * Set only in phaseSyncLibraryItem, so it stays null if the activity ends before that phase.
    */
   private LibraryEntity libraryModel;

   private URI libraryItemId;
   /**
    * Passed only to VcspUpdateActivity; the delete branch does not use it.
    */
   private boolean forceSyncContent;

   public SyncLibraryItemActivity() {
   }

   public SyncLibraryItemActivity(URI libraryItemId, boolean forceSyncContent) {
      // For an item id X the handle source is "sync:item:" followed by X.
      super(ClsIdUtils.generateUniqueActivityHandle(SYNC_LIBRARY_ITEM_ACTIVITY_HANDLE_HEADER + libraryItemId),
            libraryItemId,
            "com.vmware.content.LibraryItem.Sync",
            null);
      this.libraryItemId = libraryItemId;
      this.forceSyncContent = forceSyncContent;
   }

   //This method sets the target but does not set the targetName.
   @Override
	public void initTarget() {
		this.setTarget(idUtilityService.toLibraryItemMoref(libraryItemId));
	}

   //This method sets the targetname but does not set the target.
   @Override
	public void initTargetName() {
		// Throws if the item is missing, so the target name and the item field are set only for an
		// existing item.
		item = libraryItemValidator.checkLibraryItemExists(getEntityIdAsUri());
		this.setTargetName(item.getName());
	}

	@Override
	public boolean isCancelable() {
		return true;
	}

	/**
	 * Called only at the start of phaseSyncLibraryItem, before any remote call or submission, so a
	 * cancel after that point is not seen here.
	 */
	private void cancelIfRequested() {
		if (isCanceled()) {
			logger.info("Activity cancelled.");
			throw new CancellationException();
		}
	}

   @Override
   public Phase phaseBegin() {
      // The item comes from initTargetName; both checks run before any remote access.
      LibraryEntity library = libraryValidator.checkLibraryExists(item.getLibraryId());
      libraryValidator.checkLibraryIsSubscribed(library);
      return PHASES.phaseSyncLibraryItem();
   }

   public Phase phaseSyncLibraryItem() {
      cancelIfRequested();
      // Reads the item and its library again from the repositories instead of using the item
      // field; either one missing gives NotFound.
      libraryModel = getLibraryModel(libraryItemId);
      SubscriptionInfo subscriptionInfo = subscriptionInfoConverter.convert(libraryModel);

      // Throws NotFound when the subscribed item has no version.
      URI sourceItemId = getItemSourceId(libraryItemId);
      assert (sourceItemId != null);

      VcspLibrary pubLib;
      try {
         // A ResourceInaccessible here ends the activity through finish(e) instead of throwing,
         // and no update or delete is submitted.
         pubLib = getLibraryJson(subscriptionInfo);
      } catch (ResourceInaccessible e) {
         logger.error("Publish library is not accessible by publish url: {}",
                 subscriptionInfo.getSubscriptionUrl());
         return finish(e);
      }

      // In the case the library item is removed, getLibraryItemJson will throw a ResourceInaccessible.
      // A VcspDeleteActivity is then submitted to delete the item.
      // If there is no version found for the library item, a NotFound error will be thrown directly.
      VcspLibraryItem item;
      try {
         item = getLibraryItemJson(subscriptionInfo, pubLib, libraryItemId);
      } catch (ResourceInaccessible inaccessible) {
         // A null item selects the delete branch below.
         item = null;
      }

      ListenableFuture<?> future = null;
      if (item != null) {
         // The latest version is read again; if it is gone by now the phase throws NotFound before
         // anything is submitted.
         LibraryItemVersionModel subItemVersion = libraryItemRepositoryUtil.getLatestVersion(libraryItemId);
         if (subItemVersion == null) {
            logger.error("Library Item {} not found.", libraryItemId);
            throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found, libraryItemId.toString());
         }

         logger.debug("Updating library item {} in library {}", libraryItemId, libraryModel.getId());
         VcspUpdateActivity updateActivity = new VcspUpdateActivity(
                 libraryModel.getId(),
                 item,
                 libraryItemId,
                 forceSyncContent);

         // Both branches take their throttle info from the same sync throttle group.
         updateActivity.setThrottleInfo(throttleFactory.get(ThrottleInfoFactory.ThrottleGroup.SYNC_THROTTLE_GROUP));
         future = simpleExecutor.submit(updateActivity);
      } else {
         logger.debug("Deleting library item {} in library {}", libraryItemId, libraryModel.getId());
         VcspDeleteActivity deleteActivity = new VcspDeleteActivity(
                 libraryModel.getId(),
                 libraryItemId);

         deleteActivity.setThrottleInfo(throttleFactory.get(ThrottleInfoFactory.ThrottleGroup.SYNC_THROTTLE_GROUP));
         future = simpleExecutor.submit(deleteActivity);
      }

      // The phase returns without waiting; phaseCompletion reads the result under this key.
      registerFuture(SYNC_FUTURE, future);
      return PHASES.phaseCompletion();
   }

   public Phase phaseCompletion() {
      try {
         // An ExecutionException is unwrapped to its cause before the activity finishes with it;
         // any other outcome finishes with success.
         getFutureResult(SYNC_FUTURE);
      } catch (ExecutionException e) {
         logger.warn("Synchronization of library item {} failed.", getEntityIdAsUri());
         return finish(ExceptionUtils.unwrap(e));
      }
      logger.info("Synchronization of library item {} completed.", getEntityIdAsUri());
      return finish();
   }

   /**
    * Resolves item, then library, by the item's library id; each missing lookup throws NotFound
    * with its own message key.
    */
   private LibraryEntity getLibraryModel(URI libraryItemId) {
      LibraryItemModel itemModel = libraryItemRepository.findOne(libraryItemId);
      if (itemModel == null) {
         logger.error("library item {} doesn't exist.", libraryItemId);
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found,
                 libraryItemId.toString());
      }

      LibraryEntity libraryModel = libraryRepository.findOne(itemModel.getLibraryId());
      if (libraryModel == null) {
         logger.error("library {} doesn't exist.", itemModel.getLibraryId());
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_not_found,
                 itemModel.getLibraryId().toString());
      }

      return libraryModel;
   }

   /*
    * It returns the source id of the latest version of the subscribed library item
    *
    * @param libraryItemId id of the subscribed library item
    * @return source id of the latest version of the subscribed library item
    */
   private URI getItemSourceId(URI libraryItemId) {
      // A null version throws NotFound, so callers always receive a version's source id.
      LibraryItemVersionModel subItemVersion = libraryItemRepositoryUtil.getLatestVersion(libraryItemId);

      if (subItemVersion == null) {
         logger.warn("No version of Library Item {} can be found.", libraryItemId);
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found,
                 libraryItemId.toString());
      }
      return subItemVersion.getSourceId();
   }

   /*
    * It returns the source library JSON object in the published library
    *
    * @param subscriptionInfo the subscription information of the subscribed library
    * @return source library JSON object in the published library
    */
   private VcspLibrary getLibraryJson(SubscriptionInfo subscriptionInfo) {
      // try-with-resources closes the client after the one getLibrary call; a ResourceInaccessible
      // passes up to phaseSyncLibraryItem.
      try (Client client = clientFactory.getClient(subscriptionInfo);) {
         VcspLibrary sourceLibraryJson = client.getLibrary();
         return sourceLibraryJson;
      }
   }

   /*
    * It returns the source library item JSON object in the published library
    *
    * @param subscriptionInfo: the subscription information of the subscribed library
    * @param publishedLibrary: the source library JSON object
    * @param libraryItemId: the id of the subscribed library item
    * @return source library item JSON object in the published library
    */
   private VcspLibraryItem getLibraryItemJson(SubscriptionInfo subscriptionInfo,
                                              VcspLibrary publishedLibrary,
                                              URI libraryItemId) {
      // The lookup result is used without a null check; in phaseSyncLibraryItem, getLibraryModel
      // has already thrown NotFound for a missing item.
      URI itemPath = libraryItemRepository.findOne(libraryItemId).getItemPath();

      VcspLibraryItem pubItem = null;
      try (Client client = clientFactory.getClient(subscriptionInfo);) {
         // The href is resolved from the published library by the item's stored path; a
         // ResourceInaccessible from getItem is treated by the caller as a removed item.
         URI itemHref = publishedLibrary.getItemHref(itemPath);
         pubItem = client.getItem(itemHref);
      }
      return pubItem;
   }

   @Override
   public void postSuccessAuditEvent(Void result) {
      URI itemId = getEntityIdAsUri();
      // On success the item is queued as modified for the inventory publisher and recorded as
      // modified for change capture, then the success event is posted.
      invSvcPublisher.queueModifyChange(itemId, ItemModel.class);
      changeDataCapturer.recordModify(itemId, ItemModel.class);
      postEvent(ContentLibraryEventHelper.EventConstants.SYNC_LIBRARY_ITEM, true);
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      // Failure posts only the fail event, with no inventory or change-capture records.
      postEvent(ContentLibraryEventHelper.EventConstants.SYNC_LIBRARY_ITEM_FAIL, false);
   }

   private void postEvent(ContentLibraryEventHelper.EventConstants eventType, boolean success) {
      // Reads item and libraryModel, which earlier phases set. libraryModel is still null when the
      // activity fails before phaseSyncLibraryItem. The task moref is taken from hook state and cast.
      eventHelper.postLibraryItemEvent(eventType,
            getEntityIdAsUri(),
            item.getName(),
            item.getLibraryId(),
            libraryModel != null ? libraryModel.getName() : null,
            (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()),
            success);
   }
}
