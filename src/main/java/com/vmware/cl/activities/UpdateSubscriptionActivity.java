/*
 * Updates a stored content library subscription of a published library as a cancelable task built
 * from chained phases. phaseBegin loads the subscription and, if the spec names a subscriber
 * vCenter, resolves its server GUID and checks the port. It then fetches the subscribed library
 * from that server to refresh the cached name. If a placement is given, the folder and optional
 * network are looked up and compute/storage compatibility is checked in a child activity before
 * the new ids are written. Futures pass between phases under key constants, and subscriptionEntity
 * carries the changes until saveEntity writes it.
 */
package com.vmware.cl.activities;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryAuditEvent;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.validators.SubscriptionValidator;
import com.vmware.content.LibraryModel;
import com.vmware.content.SubscribedLibrary;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcde.common.services.authentication.AuthenticationUtil;
import com.vmware.vcde.common.services.exceptions.LookupException;
import com.vmware.vcde.common.services.lookup.GlobalLookupManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.SimpleTaskActivity;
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
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimTypes;

import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to update a subscription in the local database.
 */
@PropagateCancelation
public class UpdateSubscriptionActivity extends SimpleTaskActivity<Void>
      implements
         AuditableSimpleActivity<Void> {

   private static final Logger logger = LoggerFactory
         .getLogger(UpdateSubscriptionActivity.class);

   /**
    * Keys under which futures are registered in one step and read back in the next; each
    * registerFuture call and its matching result read must use the same constant.
    */
   private static final String CHECK_STORAGE_PLACEMENT_FUTURE = "check-storage-placement-future";
   private static final String GET_FOLDER_NAME_FUTURE = "get-folder-name-future";
   private static final String GET_NETWORK_NAME_FUTURE = "get-network-name-future";
   private static final String GET_SUBSCRIBED_LIBRARY_FUTURE = "get-subscribed-library-future";
   /**
    * Handle used to name the next public phase method; returning PHASES.phaseX(...) hands that
    * step to the framework as a Phase instead of running it inline, which is why every method
    * reached this way is public.
    */
   private static final UpdateSubscriptionActivity PHASES =
         Phases.of(UpdateSubscriptionActivity.class);

   /**
    * Set by initTargetName and needed later by validateSubscriptionUrl, so initTargetName must run
    * before phaseGetSubscribedLibraryResult.
    */
   private LibraryEntity publishedLibrary;
   private URI publishedLibraryId;
   private String publishedLibraryName;
   private URI subscriptionId;
   private URI subscribedLibraryId;
   private String subscribedLibraryName;
   /**
    * Datastore of the subscribed library's first storage backing, passed to the compute/storage
    * compatibility check.
    */
   private String subscribedLibraryDatastoreId;
   private SubscriptionsTypes.UpdateSpec updateSpec;
   /**
    * Null when the update leaves placement unchanged; validatePlacementSpec then only saves and
    * finishes.
    */
   private SubscriptionsTypes.UpdateSpecPlacement updateSpecPlacement;
   /**
    * Starts as the GUID stored on the subscription and is replaced when a new subscriber vCenter
    * hostname resolves; it selects the server used for the library fetch and placement lookups.
    */
   private String subscribedLibraryServerGuid;
   /**
    * Loaded in phaseBegin and mutated by later phases; saveEntity persists this in-memory copy, so
    * changes from every phase accumulate here.
    */
   private SubscriptionEntity subscriptionEntity;
   /**
    * Set by initTarget and reused as the target of both audit events.
    */
   private ManagedObjectReference targetRef;
   private ExecutionContext executionContext;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private SubscriptionValidator subscriptionValidator;

   @Autowired
   private SubscriptionRepository subscriptionRepository;

   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private ContentLibraryEventHelper eventHelper;

   @Autowired
   private IdUtilityService idUtilityService;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   @Autowired
   private VapiHandleFactory vapiHandleFactory;

   @Autowired
   private GlobalLookupManager globalLookupManager;

   @Autowired
   private AuthenticationUtil authenticationUtil;


   /**
    * Constructs and returns an activity instance.
    *
    * @param publishedLibraryId -
    *           ID of the published library
    * @param subscriptionId -
    *           ID of the subscription
    * @param updateSpec -
    *           Update specification
    * @param executionContext -
    *           Execution context
    */
   public UpdateSubscriptionActivity(final String publishedLibraryId,
         final String subscriptionId, final SubscriptionsTypes.UpdateSpec updateSpec,
         final ExecutionContext executionContext) {
      // A fresh activity handle is generated per instance; the task type string passed here is the
      // same one getTaskType returns.
      super(ClsIdUtils.generateActivityHandle().toString(), subscriptionId,
            "com.vmware.content.library.Subscription.Update", null);
      // URI.create throws IllegalArgumentException for a malformed id, so bad ids fail at
      // construction rather than in a phase.
      this.publishedLibraryId = URI.create(publishedLibraryId);
      this.subscriptionId = URI.create(subscriptionId);
      this.updateSpec = updateSpec;
      this.executionContext = executionContext;
   }

   /**
    * Enables cancellation; each result phase checks for it through cancelIfRequested before
    * reading its future.
    */
   public boolean isCancelable() {
      return true;
   }

   public void initTarget() {
      /*
       * Targeting the topmost library entity, this is used during
       * the processing of audit event/post-processors.
       */
      targetRef = idUtilityService.toLibraryMoref(publishedLibraryId);
      setTarget(targetRef);
   }

   public void initTargetName() {
      // The returned entity labels the task and is kept for the subscription URL validation done
      // after the subscribed library is fetched.
      publishedLibrary = libraryValidator
            .checkLibraryExists(publishedLibraryId.toString());
      publishedLibraryName = publishedLibrary.getName();
      setTargetName(publishedLibraryName);
   }

   public Phase phaseBegin() {
      logger.debug("Updating the subscription {} for published library {}.",
            subscriptionId, publishedLibraryId);
      /*
       * Check if the subscription entity exists
       */
      subscriptionEntity = subscriptionValidator.checkSubscriptionExists(
            publishedLibraryId.toString(), subscriptionId.toString());
      // Default server for the fetch; overwritten in updateSubscribedLibraryUrl only when the spec
      // names a non-empty subscriber vCenter hostname.
      subscribedLibraryServerGuid =
            subscriptionEntity.getSubscriberServerGuid().toString();
      updateSpecPlacement = updateSpec.getSubscribedLibraryPlacement();
      // Each private step returns the next Phase, so the chain runs from here through the URL
      // update, the library fetch and placement validation.
      return updateSubscribedLibraryUrl();
   }

   /**
    * Applies the subscriber vCenter hostname and HTTPS port from the update
    * spec to the subscription, resolving the server GUID of the remote VC.
    */
   private Phase updateSubscribedLibraryUrl() {
      // With no vCenter section in the spec, hostname, port and GUID stay as stored.
      if (updateSpec.getSubscribedLibraryVcenter() != null) {
         final String hostname =
               updateSpec.getSubscribedLibraryVcenter().getHostname();
         //get HTTPS port from spec or stored subscription
         final Long updateSpecVcenterHttpsPort = updateSpec
               .getSubscribedLibraryVcenter().getHttpsPort();
         // Example: a spec port of null with a stored port of 443 looks up the new hostname on
         // 443, while a spec port of 8443 looks it up on 8443 and is also verified below.
         final Long httpsPort = updateSpecVcenterHttpsPort != null
               ? updateSpecVcenterHttpsPort
               : subscriptionEntity.getSubscriberVcenterHttpsPort();

         //Get the server GUID of the remote VC
         if (!StringUtils.isEmpty(hostname)) {
            try {
               SamlToken actAsToken =
                     authenticationUtil.getActAsToken(executionContext);
               subscribedLibraryServerGuid = globalLookupManager
                     .getVcServerGuid(hostname, httpsPort, actAsToken);
            } catch (LookupException e) {
               logger.error("VC server guid lookup failed with error: ", e);
               // A connection failure is blamed on the port and reported as InvalidArgument naming
               // port and hostname; any other lookup failure is reported as ResourceInaccessible
               // for the hostname.
               if (e.getCause() instanceof ConnectionException) {
                  throw VapiErrorBuilder.build(InvalidArgument.class,
                        MessageKeys.remote_vcenter_port_invalid, httpsPort,
                        hostname);
               } else {
                  throw VapiErrorBuilder.build(ResourceInaccessible.class,
                        MessageKeys.remote_vcenter_not_linked, hostname);
               }
            }
            // Hostname and GUID change only after the lookup succeeded, so a failed lookup leaves
            // the entity untouched.
            subscriptionEntity.setSubscriberVcenterHostname(hostname);
            subscriptionEntity
                  .setSubscriberServerGuid(URI.create(subscribedLibraryServerGuid));
         }

         // An explicit port is checked against the port the lookup manager knows for the
         // subscriber GUID, which is the newly resolved one when a hostname was given; e.g. spec
         // 8443 against a known 443 throws InvalidArgument before anything is saved.
         if (updateSpecVcenterHttpsPort != null) {
            int remoteVcHttpsPort = globalLookupManager.getVcHttpsPort(
                  subscriptionEntity.getSubscriberServerGuid().toString());
            if (remoteVcHttpsPort != updateSpecVcenterHttpsPort) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                     MessageKeys.remote_vcenter_port_invalid,
                     updateSpecVcenterHttpsPort,
                     subscriptionEntity.getSubscriberVcenterHostname());
            }
            subscriptionEntity
                  .setSubscriberVcenterHttpsPort(updateSpecVcenterHttpsPort);
         }
      }
      return getSubscribedLibrary();
   }

   @SneakyThrows
   private Phase getSubscribedLibrary() {
      /*
       * Fetch the library from the subscribed content library, if we
       * cannot fetch the library updates are not allowed
       */
      subscribedLibraryId = subscriptionEntity.getSubscribedLibraryId();
      // The handle is closed by try-with-resources right after the asynchronous get is issued; the
      // result is picked up through the tracked future in the next phase.
      try (VapiHandle vapiHandle =
            vapiHandleFactory.borrow(subscribedLibraryServerGuid, executionContext);) {
         SubscribedLibrary subscribedLibraryService =
               vapiHandle.getService(SubscribedLibrary.class);
         AsyncCallbackFuture<LibraryModel> future =
               vapiHandle.createTrackedFuture();
         subscribedLibraryService.get(subscribedLibraryId.toString(), future);
         // Registered under the key that phaseGetSubscribedLibraryResult reads.
         registerFuture(GET_SUBSCRIBED_LIBRARY_FUTURE, future);
      }
      return PHASES.phaseGetSubscribedLibraryResult();
   }

   public Phase phaseGetSubscribedLibraryResult() {
      // Checked before reading the future, so a cancel requested during the fetch stops the task
      // here.
      cancelIfRequested();
      // Unlike the later result phases, this method catches no ExecutionException, so it maps no
      // failure of the fetch to a specific API error.
      LibraryModel subscribedLibrary = getUncheckedFutureResult(
            GET_SUBSCRIBED_LIBRARY_FUTURE);
      subscribedLibraryName = subscribedLibrary.getName();
      subscribedLibraryDatastoreId =
            subscribedLibrary.getStorageBackings().get(0).getDatastoreId();
      // Needs publishedLibrary from initTargetName; a mismatch between the two libraries stops the
      // update before any placement work.
      subscriptionValidator.validateSubscriptionUrl(publishedLibrary,
            subscribedLibrary);
      return updateCachedSubscribedLibraryName();
   }

   private Phase updateCachedSubscribedLibraryName() {
      String cachedSubscribedLibraryName =
            subscriptionEntity.getSubscribedLibraryName();
      // Case-sensitive comparison; e.g. a cached "Lib" and a remote "lib" count as a rename and
      // trigger a save.
      if (!cachedSubscribedLibraryName.equals(subscribedLibraryName)) {
         /*
          * Name of the subscribed library has been updated
          * Update it in the local database
          */
         subscriptionEntity.setSubscribedLibraryName(subscribedLibraryName);
         // Saves immediately, which also writes any vCenter hostname, GUID or port changes made in
         // updateSubscribedLibraryUrl.
         saveEntity();
         logger.debug(
               "Subscribed library name has changed, cached name: {}, "
                     + "actual name: {}.Cached library name has been updated",
               cachedSubscribedLibraryName, subscribedLibraryName);
      }
      return validatePlacementSpec();
   }

   private boolean isSubscribedLibraryLocal() {
      // A subscription with no stored vCenter hostname counts as local; after a hostname update
      // this reads the new value.
      return StringUtils.isEmpty(subscriptionEntity.getSubscriberVcenterHostname());
   }

   /**
    * Validate the placement spec given by the client.
    */
   @SneakyThrows
   private Phase validatePlacementSpec() {
      /*
       * If the user has not updated the placement spec then we don't
       * have to update the cached type model objects.
       */
      if (updateSpecPlacement == null) {
         // Persists the vCenter and name changes and ends the task; no folder, network or
         // compatibility lookups are made.
         saveEntity();
         return finish();
      }

      /*
       * If new value for the folder is given, lets check whether this
       * folder already has one subscription.
       */
      if (!subscriptionEntity.getFolderId().equals(updateSpecPlacement.getFolder())) {
         final String hostName = isSubscribedLibraryLocal()
               ? null
               : subscriptionEntity.getSubscriberVcenterHostname();
         subscriptionValidator.checkIfMultipleSubscriptionsWithSameFolder(
               publishedLibraryId,
               IdUtils.getMoRef(updateSpecPlacement.getFolder()).getValue(),
               hostName);
      }

      /*
       * A local subscribed library is validated with a null server GUID,
       * a remote one with the GUID of the remote VC.
       */
      String serverGuid =
            isSubscribedLibraryLocal() ? null : subscribedLibraryServerGuid;

      // The typed Folder reference is used both for the inventory lookup and in the error messages
      // below.
      ManagedObjectReference folderRef = IdUtils
            .getTypedMoRef(updateSpecPlacement.getFolder(), VimTypes.FOLDER);
      // The act-as token is requested for the chosen server, with null standing for the local one
      // as in the handle borrow below.
      SamlToken token =
            authenticationUtil.getActAsToken(executionContext, serverGuid);
      // The handle closes once getName is issued; the name arrives through the BlockingFuture read
      // in phaseGetFolderNameResult.
      try (VcVimHandle handle =
            vcVimHandleFactory.borrowRaw(serverGuid, token);) {
         Folder folder = handle.getInventory().getFolder(folderRef);
         // Get folder name to check if is exists
         BlockingFuture<String> future = new BlockingFuture<>();
         folder.getName(future);
         registerFuture(GET_FOLDER_NAME_FUTURE, future);
      } catch (Exception e) {
         // Failures while borrowing the handle or issuing the call are examined through their
         // cause: NoPermission becomes Unauthorized, anything else ends the activity through
         // finish(error).
         Throwable error = e.getCause();
         logger.error("Update placement spec folder {} validation failed.",
               folderRef, error);
         if (error instanceof NoPermission) {
            throw VapiErrorBuilder.build(Unauthorized.class,
                  MessageKeys.folder_permission_denied, folderRef.getValue());
         }
         return finish(error);
      }
      // serverGuid travels as a phase argument because it is not kept in a field.
      return PHASES.phaseGetFolderNameResult(serverGuid);
   }

   public Phase phaseGetFolderNameResult(String serverGuid) {
      cancelIfRequested();
      try {
         // A failed getName surfaces as ExecutionException; a ManagedObjectNotFound cause means
         // the folder id does not exist and is reported as NotFound, other causes end the task
         // with finish(error).
         String name = getFutureResult(GET_FOLDER_NAME_FUTURE);
         logger.debug("The folder {} (ID: {}) exists", name,
               updateSpecPlacement.getFolder());
      } catch (ExecutionException e) {
         Throwable error = e.getCause();
         logger.error("Update placement spec folder {} validation failed.",
               updateSpecPlacement.getFolder(), error);
         if (error instanceof ManagedObjectNotFound) {
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.subscription_update_placement_spec_invalid,
                  error.getMessage());
         }
         return finish(error);
      }
      // Continues directly to the network step on the same server.
      return getNetworkNameFuture(serverGuid);
   }

   @SneakyThrows
   private Phase getNetworkNameFuture(String serverGuid) {
      /*
       * If new value for the network is given, lets check whether this
       * network exists.
       */
      String networkId = updateSpecPlacement.getNetwork();
      // Network is optional; without it the network lookup and its phase are skipped and the chain
      // goes straight to the compatibility check.
      if (networkId != null) {
         ManagedObjectReference networkRef =
               IdUtils.getTypedMoRef(networkId, VimTypes.NETWORK);
         // Same token and handle pattern as the folder lookup, with NoPermission reported as
         // Unauthorized for the network.
         SamlToken token =
               authenticationUtil.getActAsToken(executionContext, serverGuid);
         try (VcVimHandle handle =
               vcVimHandleFactory.borrowRaw(serverGuid, token);) {
            Network networkObj = handle.getInventory().getNetwork(networkRef);
            // Get network name to check if is exists
            BlockingFuture<String> future = new BlockingFuture<>();
            networkObj.getName(future);
            registerFuture(GET_NETWORK_NAME_FUTURE, future);
         } catch (Exception e) {
            Throwable error = e.getCause();
            logger.error("Update placement spec network {} validation failed.",
                  networkRef, error);
            if (error instanceof NoPermission) {
               throw VapiErrorBuilder.build(Unauthorized.class,
                     MessageKeys.network_permission_denied, networkRef.getValue());
            }
            return finish(error);
         }
         return PHASES.phaseGetNetworkNameResult(serverGuid);
      }
      return checkStoragePlacementCompatibility(serverGuid);
   }

   public Phase phaseGetNetworkNameResult(String serverGuid) {
      // Mirrors phaseGetFolderNameResult for the network: a missing object becomes NotFound, other
      // failures finish with the cause.
      cancelIfRequested();
      try {
         String name = getFutureResult(GET_NETWORK_NAME_FUTURE);
         logger.debug("The network {} (ID: {}) exists", name,
               updateSpecPlacement.getNetwork());
      } catch (ExecutionException e) {
         Throwable error = e.getCause();
         logger.error("Update placement spec network {} validation failed.",
               updateSpecPlacement.getNetwork(), error);
         if (error instanceof ManagedObjectNotFound) {
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.subscription_update_placement_spec_invalid,
                  error.getMessage());
         }
         return finish(error);
      }
      return checkStoragePlacementCompatibility(serverGuid);
   }

   /**
    * Runs CheckComputeStorageCompatibilityActivity as a child activity with the requested resource
    * pool, host and cluster and the subscribed library's datastore on the same server.
    */
   private Phase checkStoragePlacementCompatibility(String serverGuid) {
      // Check the compatibility between storage and computes.
      CheckComputeStorageCompatibilityActivity activity =
            new CheckComputeStorageCompatibilityActivity(serverGuid,
                  updateSpecPlacement.getResourcePool(),
                  updateSpecPlacement.getHost(), updateSpecPlacement.getCluster(),
                  subscribedLibraryDatastoreId, executionContext);
      // The cast selects the SimpleActivity overload of submit; the child's future is read in the
      // next phase.
      Future<PlacementTarget> future = executor.submit((SimpleActivity) activity);
      registerFuture(CHECK_STORAGE_PLACEMENT_FUTURE, future);
      return PHASES.phaseCheckStoragePlacementCompatibilityResult();
   }

   public Phase phaseCheckStoragePlacementCompatibilityResult() {
      cancelIfRequested();
      try {
         // The returned PlacementTarget is discarded; only success or failure of the child
         // matters.
         getFutureResult(CHECK_STORAGE_PLACEMENT_FUTURE);
      } catch (ExecutionException e) {
         Throwable error = e.getCause();
         logger.error("Update placement spec compatibility check failed.", error);
         if (error instanceof ManagedObjectNotFound) {
            throw VapiErrorBuilder.build(NotFound.class,
                  MessageKeys.subscription_update_placement_spec_invalid,
                  error.getMessage());
         } else {
            return finish(error);
         }
      }
      logger.debug(
            "Placement spec values before update: Folder: {}, Cluster: {}, "
                  + "Resource pool: {}, Host: {},Network: {}",
            subscriptionEntity.getFolderId(), subscriptionEntity.getClusterId(),
            subscriptionEntity.getResourcePoolId(), subscriptionEntity.getHostId(),
            subscriptionEntity.getNetworkId());
      logger.debug(
            "Updating placement spec values to: Folder: {}, "
                  + "Cluster: {}, Resource pool: {}, Host: {},Network: {}",
            updateSpecPlacement.getFolder(), updateSpecPlacement.getCluster(),
            updateSpecPlacement.getResourcePool(), updateSpecPlacement.getHost(),
            updateSpecPlacement.getNetwork());
      // All placement spec values are valid, thus update them.
      subscriptionEntity
            .setFolderId(IdUtils.getMoRef(updateSpecPlacement.getFolder()).getValue());
      // Folder and resource pool are always overwritten with the moref values from the spec, while
      // cluster, host and network change only when the spec gives a non-empty id, so e.g. an empty
      // cluster keeps the stored cluster.
      subscriptionEntity.setResourcePoolId(
            IdUtils.getMoRef(updateSpecPlacement.getResourcePool()).getValue());
      if (!StringUtils.isEmpty(updateSpecPlacement.getCluster())) {
         subscriptionEntity.setClusterId(
               IdUtils.getMoRef(updateSpecPlacement.getCluster()).getValue());
      }
      if (!StringUtils.isEmpty(updateSpecPlacement.getHost())) {
         subscriptionEntity
               .setHostId(IdUtils.getMoRef(updateSpecPlacement.getHost()).getValue());
      }
      if (!StringUtils.isEmpty(updateSpecPlacement.getNetwork())) {
         subscriptionEntity
               .setNetworkId(IdUtils.getMoRef(updateSpecPlacement.getNetwork()).getValue());
      }
      // Placement is written only after every lookup and the compatibility check passed, so a
      // failure leaves the stored placement unchanged, though a name or vCenter change may already
      // have been saved.
      saveEntity();
      return finish();
   }

   /**
    * Re-reads the subscription before saving so one deleted while the task ran is not written
    * back; the in-memory subscriptionEntity with all accumulated changes is saved, not the re-read
    * copy.
    */
   private void saveEntity() {
      /*
       * Check that the subscription still exists before saving it.
       */
      SubscriptionEntity entity = subscriptionValidator.checkSubscriptionExists(
            publishedLibraryId.toString(), subscriptionId.toString());
      if (entity != null) {
         subscriptionRepository.save(subscriptionEntity);
         logger.debug("Updated the subscription {} for published library {}.",
               subscriptionId, publishedLibraryId);
      }
   }

   /**
    * Cancels the activity if cancellation is requested via the wire
    * contract and {@link #isCancelable()} is set to true.
    */
   private void cancelIfRequested() {
      if (isCanceled()) {
         logger.debug(
               "Cancellation request received for update subscription of "
                     + "published library {}",
               publishedLibraryId);
         // Throwing aborts the current phase, so nothing the later phases would change is saved.
         throw new CancellationException();
      }
   }

   public String getTaskType() {
      // Same string passed to the superclass constructor.
      return "com.vmware.content.library.Subscription.Update";
   }

   @Override
   public void postSuccessAuditEvent(final Void result) {
      // Both audit paths use buildAuditEvent, so fields not yet set when a failure occurs, such as
      // subscribedLibraryName, are null in the failure event.
      eventHelper.postInfoEvent(ContentLibraryEventHelper.EventConstants.UPDATE_SUBSCRIPTION,
            buildAuditEvent());
   }

   public void postFailureAuditEvent(final ExecutionException executionException) {
      eventHelper.postErrorEvent(ContentLibraryEventHelper.EventConstants.UPDATE_SUBSCRIPTION_FAIL,
            buildAuditEvent());
   }

   /**
    * Builds the audit event for content library activities.
    *
    * @return Audit event for content library activities.
    */
   private ContentLibraryAuditEvent buildAuditEvent() {
      // Values come from the update spec, not from the saved entity, so the event records what was
      // requested; absent spec sections leave their fields null.
      String host = null;
      String cluster = null;
      String resourcePool = null;
      String folder = null;
      String hostname = null;
      String network = null;
      Long httpsPort = null;
      SubscriptionsTypes.UpdateSpecPlacement placementSpec = updateSpec.getSubscribedLibraryPlacement();
      if (placementSpec != null) {
         host = placementSpec.getHost();
         cluster = placementSpec.getCluster();
         resourcePool = placementSpec.getResourcePool();
         folder = placementSpec.getFolder();
         network = placementSpec.getNetwork();
      }

      SubscriptionsTypes.UpdateSpecVcenter updateSpecVcenter = updateSpec.getSubscribedLibraryVcenter();
      if (updateSpecVcenter != null) {
         hostname = updateSpecVcenter.getHostname();
         httpsPort = updateSpecVcenter.getHttpsPort();
      }

      // Placement ids are reduced to their moref value while null ids stay null; the task
      // reference is read from hook state under the TASK_MOREF key.
      ContentLibraryAuditEvent auditEvent =
            new ContentLibraryAuditEvent.Builder().targetRef(targetRef)
                  .argTaskId((ManagedObjectReference) getHookState(
                        SimpleTaskActivity.TaskParameters.TASK_MOREF.toString()))
                  .argSubscriptionId(subscriptionId)
                  .argPublishedLibraryId(publishedLibraryId)
                  .argPublishedLibraryName(publishedLibraryName)
                  .argSubscribedLibraryId(subscribedLibraryId)
                  .argSubscribedLibraryName(subscribedLibraryName)
                  .argSubscriberVcenterHostname(hostname)
                  .argSubscriberVcenterHttpsPort(httpsPort)
                  .argHostId(host != null ? IdUtils.getMoRef(host).getValue() : null)
                  .argClusterId(
                        cluster != null ? IdUtils.getMoRef(cluster).getValue() : null)
                  .argResourcePoolId(
                        resourcePool != null ? IdUtils.getMoRef(resourcePool).getValue() : null)
                  .argFolderId(folder != null ? IdUtils.getMoRef(folder).getValue() : null)
                  .argNetworkId(
                        network != null ? IdUtils.getMoRef(network).getValue() : null)
                  .build();
      return auditEvent;
   }
}
