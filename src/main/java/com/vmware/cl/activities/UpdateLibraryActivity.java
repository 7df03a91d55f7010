/*
 * Updates an existing library's name, description and publish or subscription settings as a task
 * that runs in phases. initTargetName loads the stored library, and phaseBegin validates the spec
 * against it and picks the local or the subscribed path. Each path reloads the entity, applies the
 * spec and saves it under optimistic locking. The local path may then run a JSON persist activity
 * and await it in phaseGenerateJsonFilesComplete. The subscribed path may create or delete library
 * content and then syncs, passing background futures between phases under string keys. Audit hooks
 * publish the outcome.
 */
package com.vmware.cl.activities;

import static com.vmware.cl.utils.exceptions.ExceptionUtils.unwrap;
import static com.vmware.vcde.util.vapi.VapiErrorBuilder.build;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.config.server.ServerSettings;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.LibraryNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.LibraryUtils;
import com.vmware.cl.validators.LibraryTypeValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vcsp.activities.DeleteLibraryJsonActivity;
import com.vmware.cl.vcsp.activities.PersistLibraryJsonActivity;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.SourceInfo;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.std.errors.ConcurrentChange;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.Calendar;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaOptimisticLockingFailureException;

/**
 * Updates an existing library.
 */
@PropagateCancelation
public class UpdateLibraryActivity extends SimpleTaskActivity<Void> implements AuditableSimpleActivity<Void> {
   /**
    * Phase transitions are written as returned calls made on this handle, for example
    * PHASES.phaseSyncSubscribedLibrary(), rather than as direct calls on this instance.
    */
   private static final UpdateLibraryActivity PHASES = Phases.of(UpdateLibraryActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(UpdateLibraryActivity.class);

   /**
    * Keys for registerFuture and getFutureResult: each future is registered in one phase and read
    * back in the phase that follows it.
    */
   private static final String UPDATE_LIBRARY_CONTENT_FUTURE = "update-library-content-future";
   private static final String SYNC_LIBRARY_FUTURE = "sync-library-future";
   private static final String GENERATE_JSON_FILES_FUTURE = "generate-json-files-future";

   @Autowired
   private LibraryRepository libraryRepo;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private InvSvcPublisher invSvcPublisher;

   @Autowired
   ChangeDataCapturer changeDataCapturer;

   /**
    * Hashes the publish password and encrypts the subscription password.
    */
   @Autowired
   private CryptoService cryptoService;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private LibraryTypeValidator libraryTypeValidator;

   @Autowired
   private ServerSettings serverSettings;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private LibraryUtilityService libUtilityService;

   @Autowired
   private StorageService storageService;

   @Autowired
   private FeatureManager featureManager;

   // The properties we want to update
   private LibraryModel updateSpec;

   /**
    * Loaded once in initTargetName and used by validate, isLocalLibrary and the storage error
    * path; each update phase reloads its own entity from the repository instead of changing this
    * one.
    */
   private LibraryEntity library;

   /**
    * Name before the update; it is the target name and appears in audit events even when the
    * update renames the library.
    */
   private String libraryName;

   /**
    * Set to true only by updatePublishInfo, when JSON persistence is turned on for a published
    * library; null counts as false.
    */
   private Boolean generateLibraryItemJson;

   /**
    * Set to true by updatePublishInfo when a published library is unpublished or has JSON
    * persistence turned off; null counts as false.
    */
   private Boolean deleteLibraryJson;

   private URI libraryId;

   public UpdateLibraryActivity() {
   }

   public UpdateLibraryActivity(URI libraryId, LibraryModel updateSpec) {
      // The task type passed here is the same string that getTaskType returns.
      super(ClsIdUtils.generateActivityHandle(), libraryId, "com.vmware.content.Library.Update", null);
      this.updateSpec = updateSpec;
      this.libraryId = libraryId;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.toLibraryMoref(libraryId));
   }

   @Override
   public void initTargetName() {
      // Must run before phaseBegin, because validation and the local/subscribed branch read this
      // field.
      library = libraryValidator.checkLibraryExists(getEntityIdAsUri());
      libraryName = library.getName();
      setTargetName(libraryName);
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   /**
    * Cancellation is checked only where this is called: at the start of updateSubscriptionInfo and
    * of phaseSyncSubscribedLibrary.
    */
   private void cancelIfRequested() {
      if (isCanceled()) {
         logger.info("Activity cancelled.");
         throw new CancellationException();
      }
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.Library.Update";
   }

   private void validate() {
      libraryValidator.checkUpdateLibrarySpec(library, updateSpec);
      libraryTypeValidator.checkUpdateIsSupported(library, updateSpec);
   }

   /**
    * Validation runs before any change is made to the stored entity.
    */
   public Phase phaseBegin() {
      validate();
      // Branches on the type of the stored library, loaded in initTargetName.
      return isLocalLibrary() ? PHASES.phaseUpdateLocalLibrary() : PHASES.phaseUpdateSubscribedLibrary();
   }

   /**
    * Reloads the entity by id; if it has disappeared, the task finishes with a not-found error
    * instead of throwing. A null name or description in the spec keeps the stored value.
    */
   public Phase phaseUpdateLocalLibrary() {
      URI libraryUri = getEntityIdAsUri();
      LibraryEntity model = libraryRepo.findOne(libraryUri);
      if (model == null) {
         return finish(new LibraryNotFoundException(libraryUri).toVapiError());
      }

      if (updateSpec.getDescription() != null) {
         model.setDescription(updateSpec.getDescription());
      }
      if (updateSpec.getName() != null) {
         model.setName(updateSpec.getName());
      }

      // set the version to be used upon update (optimistic locking).
      model.toLibrary().setVersion(updateSpec.getVersion());

      // May throw InvalidArgument before anything is saved.
      updatePublishInfo(model, updateSpec.getPublishInfo());
      // After updatePublishInfo, BASIC must come with a stored user name and a non-empty password;
      // this is checked only when assertions are enabled.
      assert (model.getPublishAuthenticationMethod() == null)
              || (model.getPublishAuthenticationMethod() == PublishInfo.AuthenticationMethod.NONE)
              || (model.getPublishAuthenticationMethod() == PublishInfo.AuthenticationMethod.BASIC
              && !ArrayUtils.isEmpty(model.getPublishPassword()) && model.getPublishUserName() != null);
      model.setLastModifiedDate(Calendar.getInstance());

      // A version mismatch fails the save. With no version in the spec the caller gets
      // ResourceBusy so it can retry; with an explicit version it gets ConcurrentChange.
      try {
         logger.trace("libraryRepo.save id={} LibraryModel.version={}.", model.getId(), updateSpec.getVersion());
         libraryRepo.save(model);
      } catch (JpaOptimisticLockingFailureException e) {
         logger.debug("Library {} was concurrently updated by another user, updateSpec.version={}", libraryUri,
                 updateSpec.getVersion());
         if (updateSpec.getVersion() == null) {
            return finish(build(ResourceBusy.class, MessageKeys.concurrent_update_retry, libraryUri));
         }
         return finish(build(ConcurrentChange.class, MessageKeys.concurrent_update, libraryUri));
      }

      // JSON is regenerated only if the library is published with persistence on after the update.
      // Example: published with persistence turned off to on submits the persist activity with the
      // item flag true and waits in phaseGenerateJsonFilesComplete.
      boolean generateJsonEnabled = model.isPublished() && model.isPersistJsonEnabled();
      if (generateJsonEnabled) {
         // The second argument is true only when this update turned persistence on.
         PersistLibraryJsonActivity persistLibJsonActivity = new PersistLibraryJsonActivity(libraryUri,
                 generateLibraryItemJson != null && generateLibraryItemJson);

         Future<Void> jsonFuture = executor.submit(persistLibJsonActivity);
         registerFuture(GENERATE_JSON_FILES_FUTURE, jsonFuture);
         return PHASES.phaseGenerateJsonFilesComplete();
      } else if (deleteLibraryJson != null && deleteLibraryJson) {
         DeleteLibraryJsonActivity deleteLibJsonActivity = new DeleteLibraryJsonActivity(libraryUri);
         executor.submit(deleteLibJsonActivity);
      }
      return finish();
   }

   /**
    * A null publishInfo leaves all publish settings as they are.
    */
   private void updatePublishInfo(LibraryEntity model, PublishInfo publishInfo) {
      assert model != null;
      if (publishInfo == null) {
         return;
      }
      // The publish URL is computed only when the library goes from unpublished to published, so
      // an existing URL is kept on later updates.
      if (!model.isPublished() && publishInfo.getPublished() != null && publishInfo.getPublished()) {
         model.setPublishUrl(
                 LibraryUtils.getPublishUrl(serverSettings.getVcspPublicUri().toString(), model.getId()));
      }

      if (publishInfo.getPublished() != null) {
         // Unpublishing also turns persistence off. Because published is false afterwards, the
         // persistence block below is skipped even if the spec sets it.
         if (model.isPublished() && !publishInfo.getPublished()) {
            deleteLibraryJson = true;
            model.setPersistJsonEnabled(false);
         }
         model.setPublished(publishInfo.getPublished());
      }

      // Example: published with persistence on, spec false sets deleteLibraryJson; persistence
      // off, spec true sets generateLibraryItemJson; no change in value sets neither flag.
      if (model.isPublished() && publishInfo.getPersistJsonEnabled() != null) {
         if (model.isPersistJsonEnabled() && !publishInfo.getPersistJsonEnabled()) {
            deleteLibraryJson = true;
         } else if (!model.isPersistJsonEnabled() && publishInfo.getPersistJsonEnabled()) {
            generateLibraryItemJson = true;
         }
         model.setPersistJsonEnabled(publishInfo.getPersistJsonEnabled());
      }

      // Starts from the stored credentials. If the spec has no method, they are written back
      // unchanged together with the null method.
      String userName = model.getPublishUserName();
      char[] password = model.getPublishPassword();
      PublishInfo.AuthenticationMethod authMethod = publishInfo.getAuthenticationMethod();
      if (authMethod == PublishInfo.AuthenticationMethod.NONE) {
         userName = null;
         password = null;
      } else if (authMethod == PublishInfo.AuthenticationMethod.BASIC) {
         // An empty user name becomes "vcsp". Without a new password the stored hash is kept; if
         // there is none either, InvalidArgument is thrown before the save.
         userName = publishInfo.getUserName();
         if (StringUtils.isEmpty(userName)) {
            userName = "vcsp";
         }
         if (!ArrayUtils.isEmpty(publishInfo.getPassword())) {
            password = cryptoService.computeHash(publishInfo.getPassword());
         }
         if (ArrayUtils.isEmpty(password)) {
            throw build(InvalidArgument.class, MessageKeys.password_empty_with_basic_authentication,
                    model.getId().toString());
         }
      }
      model.setPublishAuthenticationMethod(authMethod, userName, password);
   }

   /**
    * Same reload, name and description handling as the local path. The subscribed path may also
    * change content storage and trigger a sync.
    */
   public Phase phaseUpdateSubscribedLibrary() {
      URI libraryUri = getEntityIdAsUri();
      LibraryEntity model = libraryRepo.findOne(libraryUri);
      if (model == null) {
         return finish(new LibraryNotFoundException(libraryUri).toVapiError());
      }

      if (updateSpec.getDescription() != null) {
         model.setDescription(updateSpec.getDescription());
      }
      if (updateSpec.getName() != null) {
         model.setName(updateSpec.getName());
      }

      // set the version to be used upon update (optimistic locking).
      model.toLibrary().setVersion(updateSpec.getVersion());

      // Captured before the subscription changes are applied, so a switch to or from zero copy can
      // be detected after the save.
      boolean isZeroCopyBeforeUpdate = libUtilityService.isZeroCopySubscribed(model);
      boolean syncLibrary = updateSubscriptionInfo(model, updateSpec.getSubscriptionInfo());
      assert (model.getSubscriptionAuthenticationMethod() == SubscriptionInfo.AuthenticationMethod.NONE)
              || (model.getSubscriptionAuthenticationMethod() == SubscriptionInfo.AuthenticationMethod.BASIC
              && !ArrayUtils.isEmpty(model.getSubscriptionPassword()) && model.getSubscriptionUserName() != null);
      model.setLastModifiedDate(Calendar.getInstance());

      // Same optimistic-locking handling as the local path: ResourceBusy without a version,
      // ConcurrentChange with one.
      try {
         libraryRepo.save(model);
      } catch (JpaOptimisticLockingFailureException e) {
         logger.debug("Library {} was concurrently updated by another user.", libraryUri);
         if (updateSpec.getVersion() == null) {
            return finish(build(ResourceBusy.class, MessageKeys.concurrent_update_retry, libraryUri));
         }
         return finish(build(ConcurrentChange.class, MessageKeys.concurrent_update, libraryUri));
      }

      // Both zero-copy switches wait in phaseUpdateLibraryContentCompletion and then sync, even
      // when updateSubscriptionInfo returned false.
      boolean isZeroCopyAfterUpdate = libUtilityService.isZeroCopySubscribed(model);
      //the subscribed library was zero copy enabled and was switched back to the normal approach.
      if (isZeroCopyBeforeUpdate && !isZeroCopyAfterUpdate) {
         registerFuture(UPDATE_LIBRARY_CONTENT_FUTURE, storageService.createLibraryContent(libraryId));
         return PHASES.phaseUpdateLibraryContentCompletion();
      //the subscribed library was not zero copy enabled and was switched to zeroCopy.
      } else if (!isZeroCopyBeforeUpdate && isZeroCopyAfterUpdate) {
         try {
            registerFuture(UPDATE_LIBRARY_CONTENT_FUTURE, storageService.deleteLibraryContent(libraryId));
         } catch (StorageBackingNotFoundException e) {
            logger.warn("Storage backing for library {} cannot be found, ignoring", libraryId, e);
         }
         return PHASES.phaseUpdateLibraryContentCompletion();
      } else if (syncLibrary) {
         return PHASES.phaseSyncSubscribedLibrary();
      } else {
         return finish();
      }
   }

   /**
    * Applies the subscription fields and returns whether a sync is needed: true when the URL
    * changes or on-demand goes from true to false. A null subInfo changes nothing and returns
    * false.
    */
   private boolean updateSubscriptionInfo(LibraryEntity model, SubscriptionInfo subInfo) {
      assert model != null;
      boolean syncLibrary = false;

      cancelIfRequested();

      if (subInfo == null) {
         return syncLibrary;
      }

      if (subInfo.getAutomaticSyncEnabled() != null) {
         model.setAutoSyncEnabled(subInfo.getAutomaticSyncEnabled());
      }

      if (isSubscriptionUrlUpdated(model, subInfo)) {
         syncLibrary = true;
         model.setSubscriptionUrl(subInfo.getSubscriptionUrl());
         // We need to clear the sync info when the url is updated as the entity IDs change
         // We need to do this first, the below two if's may set these two properties
         if (featureManager.isEnabled(Feature.VMTX_SYNC)
                 && (model.getSourceLibraryId() != null || model.getSubscriptionId() != null)) {
            model.setSourceLibraryId(null);
            model.setSubscriptionId(null);
         }
      }

      if (subInfo.getOnDemand() != null) {
         if (model.isSubscriptionOnDemand() && !subInfo.getOnDemand()) {
            syncLibrary = true;
         }
         model.setSubscriptionOnDemand(subInfo.getOnDemand());
      }

      if (subInfo.getSslThumbprint() != null) {
         model.setSubscriptionSslThumbprint(subInfo.getSslThumbprint());
      }

      // Both ids empty clears both. Each non-empty id replaces its stored value, and an empty one
      // leaves its stored value alone. URI.create throws IllegalArgumentException on a malformed
      // id.
      if (featureManager.isEnabled(Feature.VMTX_SYNC)) {
         SourceInfo sourceInfo = subInfo.getSourceInfo();
         if (sourceInfo != null) {
            if (StringUtils.isEmpty(sourceInfo.getSourceLibrary())
                    && StringUtils.isEmpty(sourceInfo.getSubscription())) {
               // An empty source info clears the sync info
               model.setSourceLibraryId(null);
               model.setSubscriptionId(null);
            }
            if (StringUtils.isNotEmpty(sourceInfo.getSourceLibrary())) {
               model.setSourceLibraryId(URI.create(sourceInfo.getSourceLibrary()));
            }
            if (StringUtils.isNotEmpty(sourceInfo.getSubscription())) {
               model.setSubscriptionId(URI.create(sourceInfo.getSubscription()));
            }
            logger.info("Updating subscribed library {} (source library={}, subscription={})",
                    libraryId, model.getSourceLibraryId(), model.getSubscriptionId());
         }
      }

      // With no method given, the stored credentials stay untouched and the sync decision is
      // returned as it stands.
      if (subInfo.getAuthenticationMethod() == null) {
         return syncLibrary;
      }
      String userName = model.getSubscriptionUserName();
      char[] password = model.getSubscriptionPassword();
      SubscriptionInfo.AuthenticationMethod authMethod = subInfo.getAuthenticationMethod();
      if (subInfo.getAuthenticationMethod() == SubscriptionInfo.AuthenticationMethod.NONE) {
         userName = null;
         password = null;
      } else if (subInfo.getAuthenticationMethod() == SubscriptionInfo.AuthenticationMethod.BASIC) {
         // Unlike the publish path, there is no default user name, and a new password is encrypted
         // rather than hashed. Without a new password the stored one is kept, and if none is
         // stored InvalidArgument is thrown.
         userName = subInfo.getUserName();
         if (!ArrayUtils.isEmpty(subInfo.getPassword())) {
            password = cryptoService.encrypt(subInfo.getPassword());
         }
         if (ArrayUtils.isEmpty(password)) {
            throw build(InvalidArgument.class, MessageKeys.password_empty_with_basic_authentication,
                    model.getId().toString());
         }
      }
      model.setSubscriptionAuthenticationMethod(authMethod, userName, password);
      return syncLibrary;
   }

   /**
    * Checks the content future registered by phaseUpdateSubscribedLibrary, if any. The first
    * failure finishes the task with the unwrapped cause; otherwise the sync follows.
    */
   public Phase phaseUpdateLibraryContentCompletion() {
      for (String name : getCompletedFutures()) {
         try {
            getFutureResult(name);
         } catch (ExecutionException e) {
            logger.error("Failed to update library content of subscribed library {}.", libraryId, e.getCause());
            return finish(unwrap(e));
         }
      }
      return PHASES.phaseSyncSubscribedLibrary();
   }

   /**
    * Submits the sync in the background and hands its future to the final phase through
    * SYNC_LIBRARY_FUTURE.
    */
   public Phase phaseSyncSubscribedLibrary() {
      cancelIfRequested();

      SyncLibraryActivity syncLibraryActivity = new SyncLibraryActivity(libraryId);
      ListenableFuture<Void> syncFuture = executor.submit(syncLibraryActivity);
      registerFuture(SYNC_LIBRARY_FUTURE, syncFuture);

      return PHASES.phaseCompleteSubscribedLibraryUpdate();
   }

   /**
    * The library changes are already saved at this point, so a failed sync finishes the task with
    * the sync error but does not roll them back.
    */
   public Phase phaseCompleteSubscribedLibraryUpdate() {
      URI libraryUri = getEntityIdAsUri();
      logger.info("Subscribed library {} update finished.", libraryUri);

      try {
         getFutureResult(SYNC_LIBRARY_FUTURE);
      } catch (ExecutionException e) {
         logger.warn("Synchronization of subscribed library {} during update failed.", libraryUri, e.getCause());
         return finish(unwrap(e));
      }

      return finish();
   }

   /**
    * A missing library backing throws NotAllowedInCurrentState and a missing storage backing
    * throws InvalidArgument naming the first storage of the library loaded in initTargetName. Any
    * other failure finishes the task with the unwrapped cause.
    */
   public Phase phaseGenerateJsonFilesComplete() {
      URI libraryUri = getEntityIdAsUri();
      try {
         getFutureResult(GENERATE_JSON_FILES_FUTURE);
         return finish();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if (cause instanceof LibraryBackingNotFoundException) {
            logger.error("Unable to persist library lib.json file for library {} (ID: {}) since the storage backing " +
                    "associated with the library does not exist.", libraryName, libraryId, e);
            throw build(NotAllowedInCurrentState.class, MessageKeys.invalid_library_backing_does_not_exist, libraryName,
                    libraryId);
         } else {
            logger.error("Persist library json failed for library {}", libraryUri, cause);
            if (cause != null && cause instanceof StorageBackingNotFoundException) {
               URI storageUri = library.getStorages().iterator().next().getStorageUri();
               throw build(InvalidArgument.class, MessageKeys.invalid_storage_backing_does_not_exist, storageUri,
                       libraryUri);
            }
            return finish(unwrap(e));
         }
      }
   }

   /**
    * Queues the modification for the inventory publisher, records it for change capture, and posts
    * the update event with the task reference taken from hook state.
    */
   @Override
   public void postSuccessAuditEvent(Void result) {
      URI libraryUri = getEntityIdAsUri();
      invSvcPublisher.queueModifyChange(libraryUri, LibraryModel.class);
      changeDataCapturer.recordModify(libraryUri, LibraryModel.class);
      eventHelper.postLibrarySuccessEvent(ContentLibraryEventHelper.EventConstants.UPDATE_LIBRARY, libraryUri,
              libraryName, (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()));
   }

   /**
    * Posts the failure event under the library name captured before the update.
    */
   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      URI libraryUri = getEntityIdAsUri();
      eventHelper.postLibraryFailureEvent(ContentLibraryEventHelper.EventConstants.UPDATE_LIBRARY_FAIL, libraryUri,
              libraryName, (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()));
   }

   /**
    * Reads the type loaded in initTargetName; every non-LOCAL type takes the subscribed path.
    */
   private boolean isLocalLibrary() {
      return LibraryTypeEnum.LOCAL.equals(library.getType());
   }

   /**
    * True only when the spec has a URL and it differs from the stored one; the stored URL must be
    * non-null for the comparison.
    */
   private boolean isSubscriptionUrlUpdated(LibraryEntity model, SubscriptionInfo subInfo) {
      return subInfo.getSubscriptionUrl() != null && !model.getSubscriptionUrl().equals(subInfo.getSubscriptionUrl());
   }

}
