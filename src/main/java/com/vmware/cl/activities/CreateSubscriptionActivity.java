/*
 * Runs the creation of a content library subscription as a cancelable task made of phases. It
 * works out where the subscriber lives, checks the requested placement, then either creates a new
 * subscribed library or links an existing one to the published library. It then saves a
 * subscription record and starts a background publish. Each phase starts one asynchronous call,
 * registers its future under a string key, and returns the next phase, which checks for
 * cancellation before reading that future. Fields carry state from phase to phase, such as the
 * subscriber server guid and the subscribed library id and name, so later phases rely on earlier
 * ones having set them.
 */
package com.vmware.cl.activities;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.cl.subscriptions.activities.PublishLibraryActivity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryAuditEvent;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.validators.SubscriptionValidator;
import com.vmware.content.LibraryModel;
import com.vmware.content.LocalLibraryTypes;
import com.vmware.content.SubscribedLibrary;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.SourceInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.content.library.Subscriptions;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.ServiceUnavailable;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vcde.common.services.lookup.GlobalLookupManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vdcs.task.impl.TaskSimpleActivityHook;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.exception.ConnectionException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.activities.CheckComputeStorageCompatibilityActivity;
import com.vmware.vsphere.model.PlacementTarget;
import com.vmware.vsphere.vcde.activation.Activation;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The String result is the id of the saved subscription record, handed to finish once the record
 * is stored. Failures in the result phases either become vAPI errors through VapiErrorBuilder or
 * end the activity through finish(error).
 */
@PropagateCancelation
public class CreateSubscriptionActivity extends SimpleTaskActivity<String>
        implements AuditableSimpleActivity<String> {

   private static final Logger logger = LoggerFactory
         .getLogger(CreateSubscriptionActivity.class);

   /**
    * Typed as this class, so calling a phase method on it, such as
    * PHASES.phaseGetFolderNameResult(serverGuid, folderRef), produces the Phase value that the
    * current phase returns as its next step, together with the given arguments.
    */
   private static final CreateSubscriptionActivity PHASES =
         Phases.of(CreateSubscriptionActivity.class);

   /**
    * Keys that pair each registered future with the result phase that later reads it back. Start
    * and result phases must use the same constant.
    */
   private static final String CHECK_STORAGE_PLACEMENT_FUTURE
         = "check-storage-placement-future";
   private static final String CREATE_SUBSCRIBED_LIBRARY_FUTURE
         = "create-subscribed-library-future";
   private static final String DELETE_SUBSCRIBED_LIBRARY_FUTURE
         = "delete-subscribed-library-future";
   private static final String GET_FOLDER_NAME_FUTURE = "get-folder-name-future";
   private static final String GET_NETWORK_NAME_FUTURE = "get-network-name-future";
   private static final String GET_SUBSCRIBED_LIBRARY_FUTURE
         = "get-subscribed-library-future";
   private static final String UPDATE_SUBSCRIBED_LIBRARY_FUTURE
         = "update-subscribed-library-future";

   // Required args and activity state
   private URI publishedLibraryId;
   /**
    * Set in initTargetName; used by the duplicate-subscription check and by the audit event.
    */
   private String publishedLibraryName;
   /**
    * For an existing target this is read from the spec in getSubscribedLibrary; for CREATE_NEW it
    * stays null until the create call returns. Cancellation cleanup uses that null to tell whether
    * anything was created.
    */
   private String subscribedLibraryId;
   private String subscribedLibraryName;
   /**
    * Datastore of the subscriber's first storage backing. It comes from the create spec for a new
    * library, or from the fetched library otherwise, and feeds the compute/storage compatibility
    * check.
    */
   private String subscribedLibraryDatastoreId;
   private SubscriptionsTypes.CreateSpec createSpec;
   private SubscriptionsTypes.CreateSpecSubscribedLibrary createSpecSubscribedLibrary;
   /**
    * Guid of the vCenter that hosts the subscriber: the local server's guid for LOCAL, otherwise
    * looked up from hostname and port. Every vAPI handle to the subscriber is borrowed with it,
    * and it is stored on the entity.
    */
   private String subscribedLibraryServerGuid;
   /**
    * Stays false unless phaseBegin sees a LOCAL location; many branches, including cleanup, depend
    * on it.
    */
   private boolean isSubscriberLocal;
   /**
    * Set in initTarget and reused as the audit event target.
    */
   private ManagedObjectReference targetRef;
   /**
    * Loaded in initTargetName. validateSubscribedLibrary and createSubscriptionInfo read its
    * publish URL and credentials, so initTargetName must run before those phases.
    */
   private LibraryEntity publishedLibrary;
   private ExecutionContext executionContext;

   @Autowired
   private SubscriptionRepository subscriptionRepo;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private SubscriptionValidator subscriptionValidator;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private VapiHandleFactory vapiHandleFactory;

   @Autowired
   private GlobalLookupManager globalLookupManager;

   @Autowired
   private AuthenticationUtil authenticationUtil;

   /**
    * Library id passed to Subscriptions.list only to probe whether the remote service offers that
    * operation.
    */
   private static final String DUMMY_ID = "dummy";

   public CreateSubscriptionActivity() {
   }

   public CreateSubscriptionActivity(String clientTaskId, String publishedLibraryId,
         SubscriptionsTypes.CreateSpec createSpec, ExecutionContext executionContext) {
      // The task type string given here is the same as the one getTaskType returns.
      super(clientTaskId, ClsIdUtils.generateId().toString(),
            "com.vmware.content.library.Subscription.Create", null);
      this.publishedLibraryId = URI.create(publishedLibraryId);
      this.createSpec = createSpec;
      this.executionContext = executionContext;

      // Cached because nearly every phase reads the subscribed-library part of the spec; a null
      // createSpec makes this line throw.
      this.createSpecSubscribedLibrary = this.createSpec.getSubscribedLibrary();
   }

   @Override
   public boolean isCancelable() {
      return true;
   }

   @Override
   public void initTarget() {
      // Converts the published library id into a moref that serves as the task target.
      targetRef = idUtilityService.toLibraryMoref(publishedLibraryId);
      setTarget(targetRef);
   }

   @Override
   public void initTargetName() {
      // checkLibraryExists returns the library entity; keeping it avoids a second lookup for its
      // name and publish settings.
      publishedLibrary = libraryValidator.checkLibraryExists(publishedLibraryId.toString());
      publishedLibraryName = publishedLibrary.getName();
      setTargetName(publishedLibraryName);
   }

   /**
    * Called first in each result phase, so that a cancel request stops the flow before the
    * previous call's outcome is acted on. It ends the phase by throwing CancellationException.
    */
   private void cancelIfRequested() {
      if (isCanceled()) {
         logger.debug(
               "Cancellation request received for create subscription of published library"
                     + " {}",
               publishedLibraryId);
         throw new CancellationException();
      }
   }

   /**
    * Entry phase. It fixes whether the subscriber is local, resolves its server guid, and then
    * branches: CREATE_NEW goes straight to the placement checks, while any other target first
    * fetches the existing subscribed library.
    */
   public Phase phaseBegin() {
      logger.debug("Creating subscription for published library {}.", publishedLibraryId);
      // Check whether subscriber is local or not
      if (SubscriptionsTypes.Location.LOCAL
            .equals(createSpecSubscribedLibrary.getLocation())) {
         isSubscriberLocal = true;
         subscribedLibraryServerGuid = IdUtils.getServerGuid();
      } else {
         // Remote subscriber: the guid must be found from the hostname and optional HTTPS port in
         // the spec.
         String remoteVcHostname = createSpec.getSubscribedLibrary().getVcenter().getHostname();
         Long createSpecVcenterHttpsPort = createSpec.getSubscribedLibrary().getVcenter().getHttpsPort();

         try {
            // The act-as token carries the caller's identity into the lookup of the remote
            // vCenter.
            SamlToken actAsToken = authenticationUtil.getActAsToken(executionContext);
            subscribedLibraryServerGuid = globalLookupManager.getVcServerGuid(remoteVcHostname, createSpecVcenterHttpsPort, actAsToken);
         } catch (LookupException e) {
            logger.error("VC server guid lookup failed with error: ", e);
            // A ConnectionException cause is reported as an invalid port for the given hostname.
            // Any other lookup failure is reported as the remote vCenter not being linked.
            if (e.getCause() instanceof ConnectionException) {
               throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.remote_vcenter_port_invalid,
                     createSpecVcenterHttpsPort, remoteVcHostname);
            } else {
               throw VapiErrorBuilder.build(ResourceInaccessible.class, MessageKeys.remote_vcenter_not_linked,
                     createSpecSubscribedLibrary.getVcenter().getHostname());
            }
         }
         // Checked only when the caller gave a port. The registered port for the found guid is
         // compared with the unboxed Long, so giving 8443 while 443 is registered fails with
         // InvalidArgument.
         if (createSpecVcenterHttpsPort != null) {
            int remoteVcHttpsPort = globalLookupManager.getVcHttpsPort(subscribedLibraryServerGuid);
            if (remoteVcHttpsPort != createSpecVcenterHttpsPort) {
               throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.remote_vcenter_port_invalid,
                     createSpecVcenterHttpsPort, remoteVcHostname);
            }
         }
         // Fails before any placement work if the remote vCenter does not offer the Subscriptions
         // API.
         checkSubscriptionsApiSupportOnRemoteVc(createSpec, executionContext);
      }

      // Make sure the datastore id stored in the DB is using the target host's
      // server guid.
      if (SubscriptionsTypes.CreateSpecSubscribedLibrary.Target.CREATE_NEW
            .equals(createSpecSubscribedLibrary.getTarget())) {
         // For a remote subscriber, the first backing's datastore id is rewritten in place with
         // the remote server guid. Both the compatibility check and the later create call then use
         // the qualified id. Only index 0 is read, so an empty backing list throws.
         if (!isSubscriberLocal) {
            String datastoreId =
                  createSpecSubscribedLibrary.getNewSubscribedLibrary()
                        .getStorageBackings().get(0).getDatastoreId();
            createSpecSubscribedLibrary.getNewSubscribedLibrary().getStorageBackings()
                  .get(0).setDatastoreId(IdUtils
                        .getVapiIdWithServerGuid(datastoreId, subscribedLibraryServerGuid));
         }
         subscribedLibraryDatastoreId =
               createSpecSubscribedLibrary.getNewSubscribedLibrary().getStorageBackings()
                     .get(0).getDatastoreId();
         return validatePlacementSpec();
      }

      // Existing-library target: fetch that library first so it can be validated before placement.
      return getSubscribedLibrary();
   }

   /**
    * Probes the remote service by calling list on a placeholder id. NotFound proves the operation
    * exists and is swallowed, and a normal return also passes. ServiceUnavailable becomes
    * InvalidArgument naming the host, and other errors propagate unchecked through SneakyThrows.
    */
   @SneakyThrows
   private void checkSubscriptionsApiSupportOnRemoteVc(SubscriptionsTypes.CreateSpec createSpec,
         ExecutionContext executionContext) {
      try (VapiHandle vapiHandle = vapiHandleFactory.borrow(subscribedLibraryServerGuid, executionContext)
      ) {
         Subscriptions subscriptionsService = vapiHandle.getService(Subscriptions.class);
         // List with an unused, dummy value only to probe whether the operation is supported
         subscriptionsService.list(DUMMY_ID);
         // Not supported operations throw ServiceUnavailable; NotFound is expected.
      } catch (ServiceUnavailable e) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.subscriptions_service_unavailable,
               createSpec.getSubscribedLibrary().getVcenter().getHostname());
      } catch (NotFound notFound) {
         // No-op, this is expected.
      }
   }

   @SneakyThrows
   private Phase getSubscribedLibrary() {
      // For an existing target, the spec carries the library id itself.
      subscribedLibraryId = createSpecSubscribedLibrary.getSubscribedLibrary();
      try (VapiHandle vapiHandle = vapiHandleFactory.borrow(subscribedLibraryServerGuid, executionContext)
      ) {
         SubscribedLibrary subscribedLibraryService = vapiHandle.getService(SubscribedLibrary.class);
         // The handle is closed when this block ends, before the next phase reads the registered
         // future.
         AsyncCallbackFuture asyncCallback = vapiHandle.createTrackedFuture();
         subscribedLibraryService.get(subscribedLibraryId, asyncCallback);
         registerFuture(GET_SUBSCRIBED_LIBRARY_FUTURE, asyncCallback);
      }
      return PHASES.phaseGetSubscribedLibraryResult();
   }

   /**
    * The fetch is read without a catch here, so a failed get ends this phase with that error.
    */
   public Phase phaseGetSubscribedLibraryResult() {
      cancelIfRequested();
      LibraryModel subscribedLibrary =
            getUncheckedFutureResult(GET_SUBSCRIBED_LIBRARY_FUTURE);

      return validateSubscribedLibrary(subscribedLibrary);
   }

   /**
    * Only the first storage backing is validated and used. The checks run in a fixed order: the
    * backing, then the library's subscription URL against the published library, then whether a
    * subscription for this pair already exists. Only after those does the flow reach the placement
    * checks shared with the CREATE_NEW path.
    */
   private Phase validateSubscribedLibrary(LibraryModel subscribedLibrary) {
      // Check whether the storage backing of the subscribed library is valid.
      StorageBacking storageBacking = subscribedLibrary.getStorageBackings().get(0);
      subscriptionValidator.validateSubscribedLibraryStorageBacking(storageBacking);

      // Name and datastore are kept for the saved entity and the compatibility check.
      subscribedLibraryName = subscribedLibrary.getName();
      subscribedLibraryDatastoreId =
            subscribedLibrary.getStorageBackings().get(0).getDatastoreId();

      // Check whether the subscribed library has a valid subscription URL
      subscriptionValidator.validateSubscriptionUrl(publishedLibrary, subscribedLibrary);

      subscriptionValidator.checkSubscriptionAlreadyExists(URI.create(subscribedLibraryId),
            subscribedLibraryName, publishedLibraryId, publishedLibraryName);
      return validatePlacementSpec();
   }

   /**
    * For a local subscriber, hostName and serverGuid stay null. Those nulls are passed to the
    * folder check, the token lookup and borrowRaw, and on to the network and compatibility phases.
    */
   @SneakyThrows
   private Phase validatePlacementSpec() {
      // Get the subscriber vCenter host name if it is remote subscription.
      String hostName = null;
      String serverGuid = null;
      if (!isSubscriberLocal) {
         hostName = createSpecSubscribedLibrary.getVcenter().getHostname();
         serverGuid = subscribedLibraryServerGuid;
      }

      // Two subscriptions with the same published library and subscriber VC
      // cannot point to the same folder.
      String folderId = createSpecSubscribedLibrary.getPlacement().getFolder();
      // Only the moref value of the folder id is compared, together with the published library and
      // the hostname.
      subscriptionValidator.checkIfMultipleSubscriptionsWithSameFolder(
            publishedLibraryId, IdUtils.getMoRef(folderId).getValue(), hostName);

      // The typed moref is needed to look up the folder in the vim inventory.
      ManagedObjectReference folderRef = IdUtils.getTypedMoRef(folderId, VimTypes.FOLDER);

      // Validate whether the folder ID provided is valid folder moref.
      SamlToken token = authenticationUtil.getActAsToken(executionContext, serverGuid);
      // A failure while starting the name fetch is unwrapped to its cause. NoPermission becomes
      // Unauthorized naming the folder's moref value; anything else ends the activity with that
      // cause through finish.
      try {
         try (VcVimHandle vimHandle = vcVimHandleFactory
               .borrowRaw(serverGuid, token)) {
            Folder folder = vimHandle.getInventory().getFolder(folderRef);
            // The folder name arrives asynchronously; successfully reading it in the next phase
            // proves the folder exists.
            BlockingFuture<String> future = new BlockingFuture<>();
            folder.getName(future);
            registerFuture(GET_FOLDER_NAME_FUTURE, future);
         }
      } catch (Exception e) {
         Throwable error = e.getCause();
         logger.error("Create placement spec folder {} validation failed.", folderId, error);
         if (error instanceof NoPermission) {
            throw VapiErrorBuilder.build(Unauthorized.class,
                  MessageKeys.folder_permission_denied, folderRef.getValue());
         }
         return finish(error);
      }

      // serverGuid and folderRef go with the next phase, because that phase needs them and they
      // are not stored in fields.
      return PHASES.phaseGetFolderNameResult(serverGuid, folderRef);
   }

   /**
    * ManagedObjectNotFound from the name fetch means the folder id does not resolve, and it
    * becomes NotFound. Other causes end the activity through finish. The name itself is only
    * logged.
    */
   public Phase phaseGetFolderNameResult(String serverGuid, ManagedObjectReference folderRef) {
      cancelIfRequested();
      try {
         String folderName = getFutureResult(GET_FOLDER_NAME_FUTURE);
         logger.debug("The folder {} (ID: {}) exists", folderName, folderRef);
      } catch (ExecutionException e) {
         Throwable error = e.getCause();
         logger.error("Create placement spec folder {} validation failed.", folderRef, error);
         if (error instanceof ManagedObjectNotFound) {
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.subscription_create_placement_spec_invalid, error.getMessage());
         }
         return finish(error);
      }

      // Validate whether the network ID provided is valid network moref.
      return getNetworkName(serverGuid);
   }

   /**
    * Network is optional. With a null id, the network checks are skipped and the flow goes
    * straight to the compatibility check. Otherwise it follows the same borrow, fetch name,
    * register and error-mapping steps as the folder check.
    */
   @SneakyThrows
   private Phase getNetworkName(String serverGuid) {
      String networkId = createSpecSubscribedLibrary.getPlacement().getNetwork();

      if (networkId != null) {
         ManagedObjectReference networkRef = IdUtils.getTypedMoRef(networkId, VimTypes.NETWORK);

         SamlToken token = authenticationUtil.getActAsToken(executionContext, serverGuid);
         try {
            try (VcVimHandle vimHandle = vcVimHandleFactory
                  .borrowRaw(serverGuid, token)) {
               Network folder = vimHandle.getInventory().getNetwork(networkRef);
               BlockingFuture<String> future = new BlockingFuture<>();
               folder.getName(future);
               registerFuture(GET_NETWORK_NAME_FUTURE, future);
            }
         } catch (Exception e) {
            Throwable error = e.getCause();
            logger.error("Create placement spec network {} validation failed.", networkRef, error);
            if (error instanceof NoPermission) {
               throw VapiErrorBuilder.build(Unauthorized.class,
                     MessageKeys.network_permission_denied, networkRef.getValue());
            }
            return finish(error);
         }
         // serverGuid and networkRef go with the next phase, which reads the network name future.
         return PHASES.phaseGetNetworkNameResult(serverGuid, networkRef);
      }

      return checkStoragePlacementCompatibility(serverGuid);
   }

   /**
    * Maps errors the same way as the folder result phase, then continues to the compatibility
    * check, just as the null-network path does.
    */
   public Phase phaseGetNetworkNameResult(String serverGuid, ManagedObjectReference networkRef) {
      cancelIfRequested();
      try {
         String networkName = getFutureResult(GET_NETWORK_NAME_FUTURE);
         logger.debug("The network {} (ID: {}) exists", networkName, networkRef);
      } catch (ExecutionException e) {
         Throwable error = e.getCause();
         logger.error("Create placement spec network {} validation failed.", networkRef,
               error);
         if (error instanceof ManagedObjectNotFound) {
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.subscription_create_placement_spec_invalid,
                  error.getMessage());
         }
         return finish(error);
      }

      return checkStoragePlacementCompatibility(serverGuid);
   }

   /**
    * Runs CheckComputeStorageCompatibilityActivity as a separate activity through the executor. It
    * receives the resource pool, host and cluster from the placement and the subscriber datastore
    * id chosen earlier.
    */
   private Phase checkStoragePlacementCompatibility(String serverGuid) {
      // Check compatibility between subscribed library datastore and target
      // placement.
      SubscriptionsTypes.CreateSpecPlacement placementSpec =
            createSpecSubscribedLibrary.getPlacement();
      CheckComputeStorageCompatibilityActivity activity =
            new CheckComputeStorageCompatibilityActivity(serverGuid, placementSpec.getResourcePool(),
                  placementSpec.getHost(), placementSpec.getCluster(),
                  subscribedLibraryDatastoreId, executionContext);

      Future<PlacementTarget> future = executor.submit(activity);
      registerFuture(CHECK_STORAGE_PLACEMENT_FUTURE, future);
      return PHASES.phaseCheckStoragePlacementCompatibilityResult();
   }

   /**
    * Only success or failure of the compatibility check matters; its PlacementTarget value is
    * discarded. ManagedObjectNotFound becomes NotFound, and other causes end the activity through
    * finish.
    */
   public Phase phaseCheckStoragePlacementCompatibilityResult() {
      cancelIfRequested();
      try {
         getFutureResult(CHECK_STORAGE_PLACEMENT_FUTURE);
      } catch (ExecutionException e) {
         Throwable error = e.getCause();
         logger.error("Create subscription placement spec compatibility check failed.",
               error);
         if (error instanceof ManagedObjectNotFound) {
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.subscription_create_placement_spec_invalid,
                  error.getMessage());
         }
         return finish(error);
      }
      return processSubscribedLibrarySpec();
   }

   /**
    * Uses the same target test as phaseBegin: CREATE_NEW creates a library, and any other value
    * updates the existing one.
    */
   private Phase processSubscribedLibrarySpec() {
      if (SubscriptionsTypes.CreateSpecSubscribedLibrary.Target.CREATE_NEW
            .equals(createSpecSubscribedLibrary.getTarget())) {
         return createSubscribedLibrary();
      } else {
         return updateSubscribedLibrarySourceInfo();
      }
   }

   /**
    * Sends an update model whose only populated part is subscriptionInfo.sourceInfo. That links
    * the existing library to the published library id and to this activity's entity id.
    */
   @SneakyThrows
   private Phase updateSubscribedLibrarySourceInfo() {
      LibraryModel subscribedLibraryUpdateModel = new LibraryModel();
      SourceInfo sourceInfo = new SourceInfo();
      sourceInfo.setSourceLibrary(publishedLibraryId.toString());
      sourceInfo.setSubscription(getEntityId());
      SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
      subscriptionInfo.setSourceInfo(sourceInfo);
      subscribedLibraryUpdateModel.setSubscriptionInfo(subscriptionInfo);
      try (VapiHandle vapiHandle = vapiHandleFactory.borrow(subscribedLibraryServerGuid, executionContext)
      ) {
         SubscribedLibrary subscribedLibraryService = vapiHandle.getService(SubscribedLibrary.class);
         AsyncCallbackFuture asyncCallback = vapiHandle.createTrackedFuture();
         subscribedLibraryService.update(subscribedLibraryId, subscribedLibraryUpdateModel, asyncCallback);
         registerFuture(UPDATE_SUBSCRIBED_LIBRARY_FUTURE, asyncCallback);
      }
      return PHASES.phaseUpdateSubscribedLibrarySourceInfoResult();
   }

   /**
    * A failed update propagates from here, and no subscription record is saved.
    */
   public Phase phaseUpdateSubscribedLibrarySourceInfoResult() {
      cancelIfRequested();
      getUncheckedFutureResult(UPDATE_SUBSCRIBED_LIBRARY_FUTURE);
      return createSubscriptionInDbAndPublish();
   }

   /**
    * A freshly generated unique client token goes with each create call.
    */
   @SneakyThrows
   private Phase createSubscribedLibrary() {
      SubscriptionsTypes.CreateSpecNewSubscribedLibrary createLibrarySpec =
            createSpecSubscribedLibrary.getNewSubscribedLibrary();
      subscribedLibraryName = createLibrarySpec.getName();
      LibraryModel subscribedLibraryModel;

      logger.debug("Creating subscribed library {}.", subscribedLibraryName);
      // Built before borrowing the handle; see toSubscribedLibraryModel for which spec fields are
      // copied.
      subscribedLibraryModel = toSubscribedLibraryModel(createLibrarySpec);
      try (VapiHandle vapiHandle = vapiHandleFactory.borrow(subscribedLibraryServerGuid, executionContext)
      ) {
         SubscribedLibrary subscribedLibraryService = vapiHandle.getService(SubscribedLibrary.class);
         AsyncCallbackFuture asyncCallback = vapiHandle.createTrackedFuture();
         subscribedLibraryService.create(ClsIdUtils.generateUniqueClientToken().toString(), subscribedLibraryModel, asyncCallback);
         registerFuture(CREATE_SUBSCRIBED_LIBRARY_FUTURE, asyncCallback);
      }

      return PHASES.phaseCreateSubscribedLibraryResult();
   }

   /**
    * The create call's result is the new library id. Storing it here is what lets cancellation
    * cleanup delete the library from now on.
    */
   public Phase phaseCreateSubscribedLibraryResult() {
      cancelIfRequested();
      subscribedLibraryId = getUncheckedFutureResult(CREATE_SUBSCRIBED_LIBRARY_FUTURE);

      if (isSubscriberLocal) {
         logger.debug("Created local subscribed library {}.", subscribedLibraryId);
      } else {
         logger.debug("Created remote subscribed library {} in VC {}.",
               subscribedLibraryId, createSpecSubscribedLibrary.getVcenter());
      }
      return createSubscriptionInDbAndPublish();
   }

   /**
    * Order matters. The entity is saved first, because its id names the publish destination. The
    * root task is then cleared and the activation id suffixed, for example abc becomes
    * abc-publish, before the publish is submitted. Its future is not registered, so this activity
    * finishes with the subscription id without waiting for the publish.
    */
   private Phase createSubscriptionInDbAndPublish() {
      String subscriptionId = saveEntity();

      logger.info("Starting the background push from published library {} to subscribed library {}.",
            publishedLibraryId, subscribedLibraryId);

      // Detach the background publish from the current task.
      TaskSimpleActivityHook.clearRootTask();

      // Set a different activation id for publishing so that the publish activity
      // is not submitted under the same activation as the current one.
      Activation.set(Activation.getActivationId() + "-publish", Activation.getOperationId());

      // Initiate the data synchronization to this subscriber.
      PublishLibraryActivity publishLibraryActivity =
            new PublishLibraryActivity(publishedLibraryId,
                  Collections.singletonList(new LocalLibraryTypes.DestinationSpec.Builder(subscriptionId).build()),
                  executionContext);

      executor.submit(publishLibraryActivity);

      return finish(subscriptionId);
   }

   /**
    * Copies name, description and storage backings from the spec; for a remote subscriber the
    * backings already carry the guid-qualified datastore id set in phaseBegin.
    */
   private LibraryModel toSubscribedLibraryModel(
         SubscriptionsTypes.CreateSpecNewSubscribedLibrary createLibrarySpec) {
      LibraryModel subscribedLibraryModel = new LibraryModel();
      subscribedLibraryModel.setName(createLibrarySpec.getName());
      subscribedLibraryModel.setDescription(createLibrarySpec.getDescription());
      subscribedLibraryModel.setStorageBackings(createLibrarySpec.getStorageBackings());
      subscribedLibraryModel.setSubscriptionInfo(createSubscriptionInfo(createLibrarySpec));

      return subscribedLibraryModel;
   }

   /**
    * Mirrors the published library's authentication. BASIC copies its publish user name and
    * password, and any other method becomes NONE. The sync flags come from the spec, and the
    * subscription URL is the published library's publish URL.
    */
   private SubscriptionInfo createSubscriptionInfo(
         SubscriptionsTypes.CreateSpecNewSubscribedLibrary createLibrarySpec) {
      SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
      if (publishedLibrary.getPublishAuthenticationMethod()
            .equals(PublishInfo.AuthenticationMethod.BASIC)) {
         subscriptionInfo
               .setAuthenticationMethod(
                     com.vmware.content.library.SubscriptionInfo.AuthenticationMethod.BASIC);
         subscriptionInfo.setUserName(publishedLibrary.getPublishUserName());
         subscriptionInfo.setPassword(publishedLibrary.getPublishPassword());
      } else {
         subscriptionInfo
               .setAuthenticationMethod(com.vmware.content.library.SubscriptionInfo.AuthenticationMethod.NONE);
      }
      subscriptionInfo.setAutomaticSyncEnabled(createLibrarySpec.getAutomaticSyncEnabled());
      subscriptionInfo.setOnDemand(createLibrarySpec.getOnDemand());
      subscriptionInfo.setSubscriptionUrl(publishedLibrary.getPublishUrl());

      SourceInfo sourceInfo = new SourceInfo();
      sourceInfo.setSourceLibrary(publishedLibraryId.toString());
      sourceInfo.setSubscription(getEntityId());
      subscriptionInfo.setSourceInfo(sourceInfo);
      return subscriptionInfo;
   }

   /**
    * Builds the record from fields set by earlier phases, so subscribedLibraryId and the server
    * guid must already be set. The vCenter hostname is stored only for a remote subscriber, and
    * the port only when it was given. Folder and resource pool are always stored, while cluster,
    * host and network are stored only when present. Returns the id of the saved entity.
    */
   private String saveEntity() {
      SubscriptionEntity entity = new SubscriptionEntity();
      entity.setId(getEntityIdAsUri());
      entity.setPublishedLibraryId(publishedLibraryId);
      entity.setSubscribedLibraryId(URI.create(subscribedLibraryId));
      entity.setSubscribedLibraryName(subscribedLibraryName);
      entity.setSubscriberServerGuid(URI.create(subscribedLibraryServerGuid));

      if (!isSubscriberLocal) {
         String hostname = createSpecSubscribedLibrary.getVcenter().getHostname();
         Long httpsPort = createSpecSubscribedLibrary.getVcenter().getHttpsPort();
         entity.setSubscriberVcenterHostname(hostname);
         if (httpsPort != null) {
            entity.setSubscriberVcenterHttpsPort(httpsPort);
         }
      }
      SubscriptionsTypes.CreateSpecPlacement placementSpec =
            createSpecSubscribedLibrary.getPlacement();

      // Only the moref value of each placement id is stored, not the full id string.
      entity.setFolderId(IdUtils.getMoRef(placementSpec.getFolder()).getValue());

      if (placementSpec.getCluster() != null) {
         entity.setClusterId(IdUtils.getMoRef(placementSpec.getCluster()).getValue());
      }
      if (placementSpec.getHost() != null) {
         entity.setHostId(IdUtils.getMoRef(placementSpec.getHost()).getValue());
      }
      entity.setResourcePoolId(IdUtils.getMoRef(placementSpec.getResourcePool()).getValue());

      if (placementSpec.getNetwork() != null) {
         entity.setNetworkId(IdUtils.getMoRef(placementSpec.getNetwork()).getValue());
      }

      // The entity returned by save supplies the id that is logged and returned.
      entity = subscriptionRepo.save(entity);
      logger.debug("Created subscription {} of published library {} for subscribed library {}.",
            entity.getId(), entity.getPublishedLibraryId(), entity.getSubscribedLibraryId());

      return entity.getId().toString();
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.library.Subscription.Create";
   }

   /**
    * Deletes only when a new library was requested and its id is already known, meaning the create
    * call had returned. A local library is deleted through DeleteLibraryActivity, and a remote one
    * through the remote vAPI service. Otherwise it finishes with CancellationException at once; an
    * existing library whose source info was updated is left as is.
    */
   @Override
   @SneakyThrows
   public Phase phaseCancellationCleanup() {
      // Cleanup depends on how far we got in the processing and where the subscriber
      // is hosted.
      boolean createNewLibrary = SubscriptionsTypes.CreateSpecSubscribedLibrary.Target.CREATE_NEW
            .equals(createSpecSubscribedLibrary.getTarget());
      if (createNewLibrary && subscribedLibraryId != null) {
         // Initiate delete of the subscribed library since we might have created it
         if (isSubscriberLocal) {
            DeleteLibraryActivity activity =
                  new DeleteLibraryActivity(ClsIdUtils.generateActivityHandle(),
                        URI.create(subscribedLibraryId), executionContext);
            Future<Void> future = executor.submit(activity);
            registerFuture(DELETE_SUBSCRIBED_LIBRARY_FUTURE, future);
         } else {
            try (VapiHandle vapiHandle = vapiHandleFactory.borrow(subscribedLibraryServerGuid, executionContext)
            ) {
               SubscribedLibrary subscribedLibraryService = vapiHandle.getService(SubscribedLibrary.class);
               AsyncCallbackFuture asyncCallback = vapiHandle.createTrackedFuture();
               subscribedLibraryService.delete(subscribedLibraryId, asyncCallback);
               registerFuture(DELETE_SUBSCRIBED_LIBRARY_FUTURE, asyncCallback);
            }
         }
         return PHASES.phaseDeleteSubscribedLibrary();
      } else {
         return finish(new CancellationException());
      }
   }

   /**
    * A failed delete during cleanup is only logged, and the phase then finishes with
    * CancellationException.
    */
   public Phase phaseDeleteSubscribedLibrary() {
      try {
         getFutureResult(DELETE_SUBSCRIBED_LIBRARY_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Ignoring failure to delete subscribed library {} during cleanup",
               subscribedLibraryId, e.getCause());
      }
      return finish(new CancellationException());
   }

   /**
    * Success and failure events share one builder and differ only in the event constant and level.
    */
   @Override
   public void postSuccessAuditEvent(String result) {
      eventHelper.postInfoEvent(ContentLibraryEventHelper.EventConstants.CREATE_SUBSCRIPTION, buildAuditEvent());
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      eventHelper.postErrorEvent(ContentLibraryEventHelper.EventConstants.CREATE_SUBSCRIPTION_FAIL, buildAuditEvent());
   }

   /**
    * Handles an activity that stopped partway. The vCenter fields and subscribedLibraryId may be
    * null and are passed as null, and host, cluster and network are null when absent. Resource
    * pool and folder are converted without a null check. The task moref is read from the task hook
    * state.
    */
   private ContentLibraryAuditEvent buildAuditEvent() {
      String hostname = null;
      Long httpsPort = null;
      SubscriptionsTypes.CreateSpecPlacement placementSpec = createSpecSubscribedLibrary.getPlacement();

      SubscriptionsTypes.CreateSpecVcenter createSpecVcenter = createSpecSubscribedLibrary.getVcenter();
      if (createSpecVcenter != null) {
         hostname = createSpecVcenter.getHostname();
         httpsPort = createSpecVcenter.getHttpsPort();
      }

      return new ContentLibraryAuditEvent.Builder()
            .targetRef(targetRef)
            .argTaskId((ManagedObjectReference) getHookState(SimpleTaskActivity.TaskParameters.TASK_MOREF.toString()))
            .argSubscriptionId(getEntityIdAsUri())
            .argPublishedLibraryId(publishedLibraryId)
            .argPublishedLibraryName(publishedLibraryName)
            .argSubscribedLibraryId(subscribedLibraryId != null ? URI
                  .create(subscribedLibraryId) :
                  null)
            .argSubscribedLibraryName(subscribedLibraryName)
            .argSubscriberVcenterHostname(hostname)
            .argSubscriberVcenterHttpsPort(httpsPort)
            .argHostId(placementSpec.getHost() != null ?
                  IdUtils.getMoRef(placementSpec.getHost()).getValue()
                  : null)
            .argClusterId(placementSpec.getCluster() != null ?
                  IdUtils.getMoRef(placementSpec.getCluster()).getValue()
                  : null)
            .argResourcePoolId(IdUtils.getMoRef(placementSpec.getResourcePool()).getValue())
            .argFolderId(IdUtils.getMoRef(placementSpec.getFolder()).getValue())
            .argNetworkId(placementSpec.getNetwork() != null ?
                  IdUtils.getMoRef(placementSpec.getNetwork()).getValue()
                  : null)
            .build();
   }
}
