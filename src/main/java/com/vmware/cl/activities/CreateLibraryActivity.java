/*
 * Creates a content library as a chain of phases, where each phase method returns the next one to
 * run. The chain validates the spec, checks the server GUID, saves a local or subscribed
 * LibraryEntity, and submits an asynchronous storage-backing update to the shared executor.
 * Futures pass between phases by being registered under string keys and read back later with
 * getFutureResult. Once storage succeeds, published libraries with persisted JSON wait for JSON
 * generation, and subscribed libraries start a detached background sync. Failure cleanup deletes
 * the storage backings and then the library record, and the audit hooks post success or failure
 * events.
 */
package com.vmware.cl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.config.server.ServerSettings;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.LibraryUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vcsp.activities.PersistLibraryJsonActivity;
import com.vmware.content.LibraryModel;
import com.vmware.content.LibraryModel.LibraryType;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.SourceInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.task.impl.TaskSimpleActivityHook;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.activation.Activation;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to create a library using the specified creation spec.
 */
@CacheResult
public class CreateLibraryActivity extends SimpleTaskActivity<String> implements
      AuditableSimpleActivity<String> {

   /**
    * Phase methods end by returning a call made on this instance, which selects the next phase
    * instead of calling the method on this directly.
    */
   private static final CreateLibraryActivity PHASES = Phases.of(CreateLibraryActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(CreateLibraryActivity.class);

   /**
    * Each key is registered by one phase and read by a later one, so the strings used in
    * registerFuture and getFutureResult must match exactly.
    */
   private static final String UPDATE_STORAGE_BACKING_FUTURE = "update-storage-backing-future";
   private static final String GENERATE_JSON_FILES_FUTURE = "generate-json-files-future";
   private static final String DELETE_STORAGE_BACKING_FUTURE = "delete-storage-backing-future";


   @Autowired
   private LibraryRepository libraryRepo;

   @Autowired
   private LibraryRepositoryUtil libraryRepoUtil;

   @Autowired
   private InvSvcPublisher invSvcPublisher;

   @Autowired
   private ChangeDataCapturer changeDataCapturer;

   @Autowired
   private CryptoService cryptoService;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   @Autowired
   private ServerSettings serverSettings;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private LibraryUtilityService libUtilityService;

   @Autowired
   private FeatureManager featureManager;

   /**
    * May arrive null or blank from the constructor; phaseCreateLibrary then replaces it with the
    * local server GUID before any entity is built.
    */
   private String serverGuid;
   private LibraryModel spec;
   /**
    * Set only inside the two create phases and read by both audit events, so it is still null if
    * the activity fails before either create phase runs.
    */
   private String libraryName;

   /**
    * Applied only on the subscribed path, and only when non-null; the four-argument constructor
    * passes null.
    */
   private URI replicationGroupId;

   /**
    * Computed only for subscribed libraries, so it stays false for local ones; failure cleanup
    * reuses it so deletion treats storage the same way creation did.
    */
   private boolean isZeroCopySubscribed;

   public CreateLibraryActivity() {
      super();
   }

   public CreateLibraryActivity(String handle, LibraryModel creationSpec,
         LibraryType type, String serverGuid) {
      // Delegates with no replication group.
      this(handle, creationSpec, type, serverGuid, null);
   }

   public CreateLibraryActivity(String handle, LibraryModel creationSpec,
         LibraryType type, String serverGuid, URI replicationGroupId) {
      // Every construction generates a fresh id, and the operation name passed here matches
      // getTaskType.
      super(handle, ClsIdUtils.generateId().toString(), "com.vmware.content.Library.Create", null);
      spec = creationSpec;
      // Mutates the caller's spec object; this type is what isLocalLibrary later checks to choose
      // the create path.
      spec.setType(type);
      this.serverGuid = serverGuid;


      this.replicationGroupId = replicationGroupId;
   }

   @Override
   public void initTarget() {
      setTarget(idUtilityService.getRootFolderMoref());
   }

   public Phase phaseBegin() {
      // Runs before any entity is written, so an invalid spec is rejected before anything is
      // persisted.
      libraryValidator.checkCreateLibrarySpec(spec);
      return PHASES.phaseCreateLibrary();
   }

   public Phase phaseCreateLibrary() {
      String localServerGuid = idUtilityService.getServerGuid();
      // Blank covers null, empty and whitespace-only values; the comparison below ignores case, so
      // "ABC" matches a local GUID of "abc".
      if (StringUtils.isBlank(serverGuid)) {
         serverGuid = localServerGuid;

         logger.debug("no server GUID specified for library spec, using local GUID {}",
               localServerGuid);
      } else {
         if (!serverGuid.equalsIgnoreCase(localServerGuid)) {
            logger.error("invalid serverGuid for create Library. vcUuid={}, libraryServerGuid={}, Library={}, clientToken={}",
                  localServerGuid, serverGuid, spec, getHandle());
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.wrong_server_guid, serverGuid, localServerGuid);
         }

         logger.debug("server GUID {} library spec matches local server GUID {}", serverGuid,
               localServerGuid);
      }
      // Any type other than LOCAL takes the subscribed path, and that path rejects a spec without
      // subscription info.
      return isLocalLibrary() ? PHASES.phaseCreateLocalLibrary()
            : PHASES.phaseCreateSubscribedLibrary();
   }

   public Phase phaseCreateLocalLibrary() {
      URI generatedId = getEntityIdAsUri();

      LibraryEntity model = new LibraryEntity();
      model.setId(generatedId);
      model.setDescription(spec.getDescription());
      model.setName(spec.getName());
      model.setServerGuid(serverGuid);

      libraryName = spec.getName();

      // Converts between the two enums by name, so LibraryTypeEnum must declare a constant named
      // LOCAL, or valueOf throws IllegalArgumentException.
      model.setType(LibraryTypeEnum.valueOf(LibraryType.LOCAL.name()));

      PublishInfo publishInfo = spec.getPublishInfo();
      // Without publish info, the published, URL and authentication fields keep the entity's
      // defaults.
      if (publishInfo != null) {
         model.setPublished(publishInfo.getPublished());
         // The publish URL combines the server's public VCSP URI with the newly generated library
         // id.
         model.setPublishUrl(LibraryUtils.getPublishUrl(serverSettings.getVcspPublicUri().toString(),
               generatedId));

         char[] plainTextPassword = publishInfo.getPassword();
         // Publishing passwords are stored as a hash, while subscription passwords further down
         // are encrypted; a null or empty password stores null.
         char[] passwordHash = ArrayUtils.isEmpty(plainTextPassword) ? null
               : cryptoService.computeHash(plainTextPassword);

         String userName = publishInfo.getUserName();
         // An empty or null user name falls back to "vcsp".
         if (StringUtils.isEmpty(userName)) {
            userName = "vcsp";
         }

         model.setPublishAuthenticationMethod(publishInfo.getAuthenticationMethod(),
               userName, passwordHash);
         // A null flag leaves the entity's default setting in place.
         if (publishInfo.getPersistJsonEnabled() != null) {
            model.setPersistJsonEnabled(publishInfo.getPersistJsonEnabled());
         }
         if (spec.getOptimizationInfo() != null) {
            model.setOptimizedRemotePublish(spec.getOptimizationInfo()
               .getOptimizeRemotePublishing());
         }
      }

      // Checked only when assertions are enabled; BASIC authentication must carry both a non-empty
      // password and a user name.
      assert model.getPublishAuthenticationMethod() == null
            || model.getPublishAuthenticationMethod() == PublishInfo.AuthenticationMethod.NONE
            || (model.getPublishAuthenticationMethod() == PublishInfo.AuthenticationMethod.BASIC
                  && !ArrayUtils.isEmpty(model.getPublishPassword()) && model.getPublishUserName() != null);

      // The saved instance is reassigned, and its id keys the storage activity below.
      model = libraryRepo.save(model);

      List<StorageBacking> storageBackings = spec.getStorageBackings();
      UpdateStorageBackingsActivity activity = new UpdateStorageBackingsActivity(model.getId(),
            storageBackings);

      // Runs asynchronously; this phase does not wait, and phaseUpdateStorageBackingCompletion
      // collects the result.
      ListenableFuture<?> future = executor.submit(activity);
      registerFuture(UPDATE_STORAGE_BACKING_FUTURE, future);

      return PHASES.phaseUpdateStorageBackingCompletion();
   }

   public Phase phaseCreateSubscribedLibrary() {
      URI generatedId = getEntityIdAsUri();

      LibraryEntity model = new LibraryEntity();
      model.setId(generatedId);
      model.setDescription(spec.getDescription());
      model.setName(spec.getName());
      model.setServerGuid(serverGuid);

      libraryName = spec.getName();

      model.setType(LibraryTypeEnum.valueOf(LibraryType.SUBSCRIBED.name()));

      SubscriptionInfo subscriptionInfo = spec.getSubscriptionInfo();
      if (subscriptionInfo != null) {
         // Rejected with InvalidArgument before any subscription field is copied onto the entity.
         if (subscriptionInfo.getSubscriptionUrl() == null) {
            logger.error("Cannot create a subscribed library without subscription url.");
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.no_subscription_url);
         }

         model.setAutoSyncEnabled(subscriptionInfo.getAutomaticSyncEnabled());
         model.setSubscriptionOnDemand(subscriptionInfo.getOnDemand());
         model.setSubscriptionUrl(subscriptionInfo.getSubscriptionUrl());

         char[] plainTextPassword = subscriptionInfo.getPassword();
         char[] encryptedPassword = ArrayUtils.isEmpty(plainTextPassword) ? null
               : cryptoService.encrypt(plainTextPassword);
         model.setSubscriptionAuthenticationMethod(
               subscriptionInfo.getAuthenticationMethod(), subscriptionInfo.getUserName(),
               encryptedPassword);

         model.setSubscriptionSslThumbprint(subscriptionInfo.getSslThumbprint());

         // Source info is read only while this feature is enabled; otherwise it is ignored even if
         // the spec supplies it.
         if (featureManager.isEnabled(Feature.VMTX_SYNC)) {
            SourceInfo sourceInfo = subscriptionInfo.getSourceInfo();
            if (sourceInfo != null) {
               if (StringUtils.isNotEmpty(sourceInfo.getSourceLibrary())) {
                  // URI.create throws IllegalArgumentException for a malformed string, and that
                  // exception propagates out of the phase.
                  model.setSourceLibraryId(URI.create(sourceInfo.getSourceLibrary()));
               }
               if (StringUtils.isNotEmpty(sourceInfo.getSubscription())) {
                  model.setSubscriptionId(URI.create(sourceInfo.getSubscription()));
               }

               logger.info("Creating subscribed library (source library={}, subscription={})",
                     model.getSourceLibraryId(), model.getSubscriptionId());
            }
         }

         // Unlike the publish assertion, a null authentication method fails this one; only NONE,
         // or BASIC with credentials, passes.
         assert model.getSubscriptionAuthenticationMethod() == SubscriptionInfo.AuthenticationMethod.NONE
               || (model.getSubscriptionAuthenticationMethod() == SubscriptionInfo.AuthenticationMethod.BASIC
                     && !ArrayUtils.isEmpty(model.getSubscriptionPassword())
                     && model.getSubscriptionUserName() != null);
      } else {
         logger.error("Cannot create a subscribed library without subscription information.");
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.no_subscription_info);
      }

      if (replicationGroupId != null) {
         model.setReplicationGroupId(replicationGroupId);
      }

      // The record is saved before the storage backing is prepared, so later failure cleanup has a
      // library row to delete.
      model = libraryRepo.save(model);

      List<StorageBacking> storageBackings = spec.getStorageBackings();

      // A subscribed library has exactly one storage backing.
      assert (storageBackings.size() == 1);
      // Only the first backing feeds the zero-copy check, while the whole list goes to the
      // activity; an empty list throws IndexOutOfBoundsException when assertions are off.
      StorageBacking storageBacking = storageBackings.get(0);

      // Decided from the subscription URL and the backing, then passed both to the storage update
      // here and to failure cleanup.
      isZeroCopySubscribed = libUtilityService.isZeroCopySubscribed(model.getSubscriptionUrl(),
         storageBacking);
      UpdateStorageBackingsActivity activity = new UpdateStorageBackingsActivity(model.getId(),
            storageBackings, isZeroCopySubscribed);

      ListenableFuture<?> future = executor.submit(activity);
      registerFuture(UPDATE_STORAGE_BACKING_FUTURE, future);

      return PHASES.phaseUpdateStorageBackingCompletion();
   }

   public Phase phaseUpdateStorageBackingCompletion() {
      URI libraryUri = getEntityIdAsUri();

      try {
         // Blocks until the storage update submitted by the previous phase completes.
         getFutureResult(UPDATE_STORAGE_BACKING_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Unable to update storage backing for library {}", libraryUri, e.getCause());
         // Finishing with the unwrapped cause ends the activity as failed and skips finalization.
         return finish(ExceptionUtils.unwrap(e));
      }

      return PHASES.phaseFinalizeLibrary();
   }

   public Phase phaseFinalizeLibrary() {
      URI libraryUri = getEntityIdAsUri();

      // Reloads the entity from the repository because the storage update ran in a separate
      // activity.
      LibraryEntity model = libraryRepo.findOne(libraryUri);
      if (model == null) {
         logger.error("unable to find record for library {}", libraryUri);

         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_not_found,
               libraryUri.toString());
      }

      // Generate the library and item json files for published libraries with persisted json enabled
      if (model.isPublished() && model.isPersistJsonEnabled()) {
         PersistLibraryJsonActivity persistLibJsonActivity = new PersistLibraryJsonActivity(
               libraryUri, true);
         Future<Void> jsonFuture = executor.submit(persistLibJsonActivity);
         registerFuture(GENERATE_JSON_FILES_FUTURE, jsonFuture);
         // Returning here skips the sync branch and the final log; the JSON phase finishes with
         // the same library id as its result.
         return PHASES.phaseGenerateJsonFilesComplete();
      }

      if (LibraryTypeEnum.SUBSCRIBED.equals(model.getType())) {
         logger.info("Starting the background synchronization for library {}.", libraryUri);

         // Detach the sync task from the current root task and give it its own activation id.
         TaskSimpleActivityHook.clearRootTask();
         // Keeps the operation id and gives the sync its own activation id; for example,
         // activation "a1" becomes "a1-sync".
         Activation.set(Activation.getActivationId() + "-sync", Activation.getOperationId());

         SyncLibraryActivity syncLibraryActivity = new SyncLibraryActivity(libraryUri);
         // The future is not registered, so creation finishes without waiting for the sync or
         // seeing its errors.
         executor.submit(syncLibraryActivity);
      }

      logger.info("Finished creating {} library {}",
            model.getType().name().toLowerCase(Locale.ENGLISH), libraryUri);

      // The result is the library id string, which postSuccessAuditEvent parses back into a URI.
      return finish(libraryUri.toString());
   }

   public Phase phaseGenerateJsonFilesComplete() {
      URI libraryUri = getEntityIdAsUri();
      try {
          getFutureResult(GENERATE_JSON_FILES_FUTURE);
          return finish(libraryUri.toString());
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Unable to Persist library item json files for library {}", libraryUri, cause);
         // A missing storage backing is rethrown as InvalidArgument naming both the storage URI
         // and the library id; any other cause ends the activity through finish.
         if (cause != null && cause instanceof StorageBackingNotFoundException) {
            URI storageUri = ((StorageBackingNotFoundException) cause).getUri();
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.invalid_storage_backing_does_not_exist, storageUri,
                  getEntityIdAsUri());
         } else {
            return finish(ExceptionUtils.unwrap(e));
         }
      }
   }

   @Override
   public Phase phaseFailureCleanup() {
      // Uses the zero-copy flag recorded during creation, which is still false if the failure
      // happened before the subscribed phase computed it.
      DeleteStorageBackingsActivity activity = new DeleteStorageBackingsActivity(
            getEntityIdAsUri(), isZeroCopySubscribed);
      ListenableFuture<?> future = executor.submit(activity);
      registerFuture(DELETE_STORAGE_BACKING_FUTURE, future);

      return PHASES.phaseFailureCleanupCompletion();
   }

   public Phase phaseFailureCleanupCompletion() {
      URI libraryId = getEntityIdAsUri();
      try {
         // Waits for storage deletion so the library record is removed only afterwards.
         getFutureResult(DELETE_STORAGE_BACKING_FUTURE);
      } catch (ExecutionException e) {
         // Best-effort cleanup: log the failure and continue.
         logger.error("Failed to delete storage backing for library {} during failure cleanup, ignored",
               libraryId, e.getCause());
      }

      // Runs even when storage deletion failed, so the library record is always removed by this
      // phase.
      libraryRepoUtil.deleteLibraryAndStorage(libraryId);
      logger.info("Deleted library {} and its storage during failure cleanup", libraryId);

      return finish();
   }

   @Override
   public String getTaskType() {
      // Must stay equal to the operation name passed to the superclass in the constructor.
      return "com.vmware.content.Library.Create";
   }

   @Override
   public void postSuccessAuditEvent(String result) {
      // The result is the id string produced by finish in the finalize or JSON phase.
      invSvcPublisher.queueCreateChange(URI.create(result), LibraryModel.class);
      changeDataCapturer.recordCreate(URI.create(result), LibraryModel.class);
      URI libraryId = getEntityIdAsUri();

      // The task moref is read from hook state under the TASK_MOREF key and may be null if that
      // key was never set.
      eventHelper.postLibrarySuccessEvent(ContentLibraryEventHelper.EventConstants.CREATE_LIBRARY,
            libraryId,
            libraryName,
            (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()));
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      URI libraryId = getEntityIdAsUri();

      // libraryName is null here when the failure happened before a create phase, for example
      // during spec validation or a GUID mismatch.
      eventHelper.postLibraryFailureEvent(
            ContentLibraryEventHelper.EventConstants.CREATE_LIBRARY_FAIL,
            libraryId,
            libraryName,
            (ManagedObjectReference) getHookState(TaskParameters.TASK_MOREF.toString()));
   }

   private boolean isLocalLibrary() {
      // Compares against the type that the constructor set on the spec.
      return LibraryType.LOCAL.equals(spec.getType());
   }

}
