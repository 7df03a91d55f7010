/*
 * Synchronizes one subscribed library item with its publisher by running a chain of phases around
 * an update session. phaseBegin works out whether content changes, reads the library's zero-copy
 * flag and first storage backing type, and starts creating the session. phaseCreateSessionComplete
 * stores the session id, then prepares, adds or maps the new files, schedules removals and starts
 * a commit. phaseImportToUpdateSessionComplete waits for that commit and finishes with its
 * outcome, and phaseFinally deletes the session, retrying while it is not yet terminal. Phases
 * share state through instance fields and hand futures to the next phase by key.
 */
package com.vmware.cl.vcsp.activities.sessions;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.sessions.update.AsyncCommitService;
import com.vmware.cl.sessions.update.IllegalUpdateSessionStateException;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.utils.file.ExtensionUtils;
import com.vmware.cl.utils.sessions.UpdateSessionUtils;
import com.vmware.cl.vcsp.clients.Client;
import com.vmware.cl.vcsp.clients.ClientFactory;
import com.vmware.cl.vcsp.model.VcspFile;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.cl.vcsp.model.VcspTag;
import com.vmware.cl.vcsp.utils.VcspEndpointSelector;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@PropagateCancelation
@TransientActivity
public class CreateAndCommitUpdateSessionActivity extends SimpleActivity<Void> {
   private static final Logger logger = LoggerFactory.getLogger(CreateAndCommitUpdateSessionActivity.class);

   /**
    * Proxy used only to name the next phase to run; each phase returns a call on it instead of
    * invoking the method directly.
    */
   private static final CreateAndCommitUpdateSessionActivity PHASES = Phases.of(CreateAndCommitUpdateSessionActivity.class);
   /**
    * Future keys tie registerFuture in one phase to the future lookup in the next phase, so each
    * pair must use the same constant.
    */
   private static final String CREATE_SESSION_FUTURE = "create-session-future";
   private static final String IMPORT_TO_SESSION_FUTURE = "import-to-session-future";
   private static final long SESSION_DELETE_DELAY_MS = TimeUnit.SECONDS.toMillis(10);
   /**
    * Starting value of sessionDeleteRetries; only the cancelled branch of phaseFinally checks it
    * before retrying.
    */
   private static final int MAX_SESSION_DELETE_RETRIES = 3;

   @Autowired
   private LibraryRepository libraryRepository;
   @Autowired
   private LibraryItemRepository libraryItemRepository;
   @Autowired
   private UpdateSessionService updateSessionService;
   @Autowired
   private ClientFactory clientFactory;
   @Autowired
   private AsyncCommitService asyncCommitService;
   @Autowired
   private TypeAdapterManager typeAdapterManager;
   @Autowired
   private CryptoService cryptoService;
   @Autowired
   private VcspEndpointSelector vcspEndpointSelector;
   @Autowired
   private LibraryUtilityService libUtilityService;
   @Autowired
   private FeatureManager featureManager;

   private URI libraryId;
   private URI libraryItemId;
   private SubscriptionInfo subscriptionInfo;
   private VcspLibraryItem publisherItem;
   private URI publishedLibraryItemId;
   private List<VcspFile> newOrUpdatedFiles;
   private boolean retrieveContent;
   /**
    * Decides both the flag passed to session creation and which commit path importToUpdateSession
    * takes.
    */
   private boolean hasContentChanges;
   private Set<String> removedFiles;
   /**
    * Stays null until session creation completes, which lets phaseFinally skip deletion when no
    * session exists.
    */
   private URI updateSessionId;
   private boolean isZeroCopySubscribed;
   private int sessionDeleteRetries = MAX_SESSION_DELETE_RETRIES;
   private StorageBacking.Type subLibStorageBackingType;
   /**
    * Can change from true to false while files are being added, so later files in the same run may
    * use plain hrefs.
    */
   private boolean useDirectSync;

   public CreateAndCommitUpdateSessionActivity() {
   }

   public CreateAndCommitUpdateSessionActivity(final URI libraryId, final URI libraryItemId,
         SubscriptionInfo subscriptionInfo, VcspLibraryItem publisherItem, URI publishedLibraryItemId,
         List<VcspFile> newOrUpdatedFiles, Set<String> removedFiles, boolean retrieveContent, boolean useDirectSync) {
      // The activity handle is built from a fixed prefix and the item id, then made unique by
      // ClsIdUtils; the item id is also passed as the entity id that importToUpdateSession later
      // reads back.
      super(ClsIdUtils.generateUniqueActivityHandle(
            new StringBuilder("create-and-commit-session-").append(libraryItemId).toString()), libraryItemId);
      this.libraryId = libraryId;
      this.libraryItemId = libraryItemId;
      this.subscriptionInfo = subscriptionInfo;
      this.publisherItem = publisherItem;
      this.publishedLibraryItemId = publishedLibraryItemId;
      this.newOrUpdatedFiles = newOrUpdatedFiles;
      this.retrieveContent = retrieveContent;
      this.removedFiles = removedFiles;
      this.useDirectSync = useDirectSync;
   }

   public boolean isCancelable() {
      return true;
   }

   /**
    * Called at the start of the first two phases, so a cancel request stops the flow before a
    * session is created or before files are imported.
    */
   private void cancelIfRequested() {
      if (isCanceled()) {
         logger.info("CreateAndCommitUpdateSessionActivity cancelled.");
         throw new CancellationException();
      }
   }

   public Phase phaseBegin() {
      cancelIfRequested();
      // For example, three new files with retrieveContent false give false, so the session is
      // created without content changes and committed without waiting for transfers.
      hasContentChanges = newOrUpdatedFiles.size() > 0 && retrieveContent;

      LibraryEntity libraryModel = libraryRepository.findOne(libraryId);
      if (libraryModel == null) {
         logger.error("Library {} not found.", libraryId);
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_not_found, libraryId.toString());
      }

      this.isZeroCopySubscribed = libUtilityService.isZeroCopySubscribed(libraryModel);

      // Only the first storage backing of the library is taken into account
      assert libraryModel.getStorages().size() > 0;
      // Only the type of the first backing is kept; getFileTransferUri uses it to pick file URIs
      // when direct sync is on.
      subLibStorageBackingType = libraryModel.toLibrary().getStorageBackings().get(0).getType();

      // The session is created with the publisher's content version and no extra files; the future
      // yields the new session id.
      ListenableFuture<URI> createSessionFuture = updateSessionService.create(libraryItemId, null, hasContentChanges,
            false, this.publisherItem.getContentVersion(), Collections.emptyList());
      registerFuture(CREATE_SESSION_FUTURE, createSessionFuture);
      return PHASES.phaseCreateSessionComplete();
   }

   public Phase phaseCreateSessionComplete() {
      cancelIfRequested();
      // Reads the session id produced by the future that phaseBegin registered.
      updateSessionId = getUncheckedFutureResult(CREATE_SESSION_FUTURE);

      ListenableFuture<Void> importToUpdateSessionFuture = importToUpdateSession(this.newOrUpdatedFiles);
      registerFuture(IMPORT_TO_SESSION_FUTURE, importToUpdateSessionFuture);
      return PHASES.phaseImportToUpdateSessionComplete();
   }

   /**
    * Prepares source files on the publisher side, puts files into the session, schedules removals,
    * then returns the commit future that the next phase waits on.
    */
   private ListenableFuture<Void> importToUpdateSession(final List<VcspFile> newOrUpdatedFiles) {

      //Prepare source files
      URI libraryItemId = getEntityIdAsUri();
      // Preparation happens only when content is retrieved and copied; zero-copy libraries map
      // files in place instead. The client is closed in the finally block even when preparing a
      // file throws.
      if (this.retrieveContent && !this.isZeroCopySubscribed) {
         logger.debug("need to retrieve content for syncing library item {}", libraryItemId);
         Client client = clientFactory.getClient(this.subscriptionInfo);
         try {
            for (VcspFile vcspFile : newOrUpdatedFiles) {
               URI vcspFileUri = vcspFile.getHrefs().get(0);
               logger.debug("preparing file {}", vcspFileUri);
               client.prepareFile(vcspFileUri);
               logger.debug("successfully prepared file {}", vcspFileUri);
            }
         } finally {
            if (client != null) {
               client.close();
            }
         }
      }

      // Zero-copy subscriptions record the publisher URI for each file; otherwise each file
      // becomes a transfer into the session.
      if (this.isZeroCopySubscribed) {
         mapFilesToSession(newOrUpdatedFiles);
      } else {
         addFilesToSession(newOrUpdatedFiles);
      }

      // Removals are scheduled whether or not any file was added.
      for (String removedFile : this.removedFiles) {
         logger.debug("scheduling file {} for deletion from library item {}", removedFile, libraryItemId);
         this.updateSessionService.removeFile(this.updateSessionId, removedFile);
      }

      // With content changes the commit waits for the file transfers; otherwise the publisher's
      // type metadata is copied first and the session is committed straight away.
      if (hasContentChanges) {
         logger.debug("scheduling an async commit for session {}", updateSessionId);
         return this.asyncCommitService.waitForFilesAndCommit(this.updateSessionId);
      } else {
         logger.debug("no transfers to run. Scheduling a commit for session {}", updateSessionId);
         setTypeAdapterMetadataIfPresent(libraryItemId, this.publishedLibraryItemId);
         return this.updateSessionService.commit(this.updateSessionId, null);
      }
   }

   private void mapFilesToSession(List<VcspFile> newOrUpdatedFiles) {
      for (VcspFile vcspFile : newOrUpdatedFiles) {
         // The first href is used as the mapped location, and the numeric etag, if any, becomes
         // the file version.
         URI fileUri = vcspFile.getHrefs().get(0);
         logger.info("Zero-copy subscription: Mapping {} -> {}", vcspFile.getName(), fileUri);
         updateSessionService.mapFile(this.updateSessionId, fileUri, vcspFile.getName(), vcspFile.getSize(),
               getVersionOrNull(vcspFile.getEtag()), vcspFile.getGenerationNum());
      }
   }

   /**
    * Adds each file in three passes, keeping input order within each group; files given as data D,
    * certificate C, manifest M are added as M, C, D.
    */
   private void addFilesToSession(List<VcspFile> newOrUpdatedFiles) {
      // Add the files to the session
      LibraryItemModel libraryItemModel = this.libraryItemRepository.findOne(this.libraryItemId);
      // The adapter comes from the local item's type and is consulted per file only when OVA
      // support is enabled.
      TypeAdapter adapter = this.typeAdapterManager.lookup(libraryItemModel.getType());
      // Files are added one at a time in this order:
      // 1. manifest files
      // 2. certificate files
      // 3. everything else
      // Add manifest files first
      List<VcspFile> manifestFiles = newOrUpdatedFiles.stream()
            .filter(f -> ExtensionUtils.isManifestFile(f.getName()))
            .collect(Collectors.toList());
      for (VcspFile vcspFile : manifestFiles) {
         addFile(vcspFile, adapter);
      }

      // Add certificate files next
      List<VcspFile> certificateFiles = newOrUpdatedFiles.stream()
            .filter(f -> ExtensionUtils.isCertificateFile(f.getName()))
            .collect(Collectors.toList());
      for (VcspFile vcspFile : certificateFiles) {
         addFile(vcspFile, adapter);
      }

      // Add everything else
      for (VcspFile vcspFile : newOrUpdatedFiles) {
         if (!ExtensionUtils.isManifestOrCertificateFile(vcspFile.getName())) {
            addFile(vcspFile, adapter);
         }
      }
   }

   private void addFile(VcspFile vcspFile, TypeAdapter adapter) {
      URI fileTransferUri = getFileTransferUri(vcspFile);
      TransferEndpoint fileEndpoint = createTransferEndpoint(fileTransferUri);

      // Without the OVA feature every file goes to the storage backing.
      boolean transferFileToCacheOnly = false;
      if (featureManager.isEnabled(Feature.OVA_SUPPORT)) {
         // Files the adapter does not want in the storage backing are transferred to the cache only
         transferFileToCacheOnly = !UpdateSessionUtils.shouldTransferToStorageBacking(adapter, vcspFile.getName());
      }

      logger.debug("Adding file {} to update session {} for library item {}", vcspFile.getName(), updateSessionId,
            libraryItemId);
      this.updateSessionService.addFile(this.updateSessionId, vcspFile.getName(), vcspFile.getSize(),
            null, fileEndpoint, getVersionOrNull(vcspFile.getEtag()), vcspFile.getGenerationNum(),
            true, false, false,
            transferFileToCacheOnly);
      // Runs after the file is added, so the switch-off affects only the files that follow.
      updateDirectSync(fileTransferUri);
   }

   // With direct sync the file URI is selected by the subscribed library's storage backing type
   private URI getFileTransferUri(VcspFile vcspFile) {
      if (useDirectSync) {
         // Direct sync lets the selector choose a URI suited to the subscribed library's backing
         // type instead of the first href.
         return vcspEndpointSelector.selectFileUri(vcspFile, subLibStorageBackingType);
      }
      return vcspFile.getHrefs().get(0);
   }

   // Turn off direct sync once an HTTP(S) file URI is used
   private void updateDirectSync(URI fileTransferUri) {
      // The scheme is compared ignoring case; a URI with no scheme matches neither string and
      // leaves direct sync on.
      if (useDirectSync && ("http".equalsIgnoreCase(fileTransferUri.getScheme())
            || "https".equalsIgnoreCase(fileTransferUri.getScheme()))) {
         useDirectSync = false;
      }
   }

   public Phase phaseImportToUpdateSessionComplete() {
      try {
         // Throws ExecutionException when the import or commit failed; its unwrapped cause becomes
         // the activity's failure.
         getFutureResult(IMPORT_TO_SESSION_FUTURE);
      } catch (ExecutionException e) {
         logger.warn("Uploading files to library item {} in library {} failed.", this.libraryItemId.toString(), this.libraryId);
         return finish(ExceptionUtils.unwrap(e));
      }

      return finish();
   }

   @Override
   public Phase phaseFinally() {
      // Runs after success, failure or cancel, so the session is deleted in every case where it
      // was created.
      if (updateSessionId != null) {
         try {
            updateSessionService.delete(updateSessionId);
         } catch (IllegalUpdateSessionStateException ex) {
            // While cancelled, deletion is retried after 10 seconds; with 3 retries the delete is
            // attempted four times, and the fourth failure falls through to the rethrow.
            if (isCanceled() && sessionDeleteRetries > 0) {
               sessionDeleteRetries--;
               logger.warn("Cannot delete update session {} because the update session is still being cancelled.",
                     updateSessionId);
               return PHASES.phaseFinally().delayInMs(SESSION_DELETE_DELAY_MS);
            } else if (!isCanceled()) {
               sessionDeleteRetries--;
               logger.warn("Session is not in a terminal state, failing the session {}.", updateSessionId);
               // The reason text passed here is recorded on the session when it is failed.
               updateSessionService.fail(updateSessionId,
                     "Session should be in terminal state so it can be deleted.");
               return PHASES.phaseFinally().delayInMs(SESSION_DELETE_DELAY_MS);
            } else {
               logger.error("Cannot delete update session {}.", updateSessionId, ex);
               throw ex;
            }
         }
      }

      // Continues with the base class's final phase only once deletion succeeded or was not
      // needed.
      return super.phaseFinally();
   }

   /**
    * Turns a numeric etag into a version, e.g. "42" gives 42; non-numeric text gives null, and
    * digit strings too large for a long, such as twenty nines, fail parsing and also give null.
    */
   private static Long getVersionOrNull(String etag) {
      try {
         if (StringUtils.isNumeric(etag)) {
            return Long.valueOf(etag);
         } else {
            return null;
         }
      } catch (NumberFormatException e) {
         return null;
      }
   }

   /**
    * Each transfer endpoint carries the chosen URI plus the subscription's user name, decrypted
    * password and SSL thumbprint.
    */
   private TransferEndpoint createTransferEndpoint(URI fileUri) {
      TransferEndpoint fileEndpoint = new TransferEndpoint();
      fileEndpoint.setUri(fileUri);
      fileEndpoint.setPassword(this.getSubscriptionPassword(this.subscriptionInfo));
      fileEndpoint.setUserName(this.subscriptionInfo.getUserName());
      fileEndpoint.setSslCertificateThumbprint(this.subscriptionInfo.getSslThumbprint());
      return fileEndpoint;
   }

   private void setTypeAdapterMetadataIfPresent(URI subscriberItemId, URI publisherItemId) {
      // Items without metadata keep whatever type metadata the session already has.
      if (this.publisherItem.getMetadata() == null || this.publisherItem.getMetadata().size() <= 0) {
         return;
      }

      for (VcspTag vcspTag : this.publisherItem.getMetadata()) {
         // Only the SYSTEM-domain tag with key type-metadata is used, and only the first one for
         // which both a value and an adapter for the publisher's type exist.
         if ("SYSTEM".equals(vcspTag.getDomain()) && "type-metadata".equals(vcspTag.getKey())) {
            String typeAdapterMetadata = vcspTag.getValue();
            TypeAdapter typeAdapter = this.typeAdapterManager.lookup(this.publisherItem.getType());
            if (typeAdapterMetadata != null && typeAdapter != null) {
               logger.debug("updating type adapter metadata for library item {}", subscriberItemId);
               // Publisher item id text inside the metadata is rewritten to the subscriber id, so
               // a value naming publisher item P ends up naming the local item instead.
               typeAdapterMetadata = typeAdapterMetadata.replace(publisherItemId.toString(), subscriberItemId.toString());
               updateSessionService.setTypeAdapterMetadata(updateSessionId, typeAdapterMetadata, typeAdapter.getStructureType());
               return;
            }
         }
      }
   }

   private char[] getSubscriptionPassword(final SubscriptionInfo subscriptionInfo) {
      // The stored password is decrypted only when it is non-empty; otherwise the endpoint gets a
      // null password.
      final char[] subscriptionPassword = ArrayUtils.isEmpty(subscriptionInfo.getPassword()) ? null :
            this.cryptoService.decrypt(subscriptionInfo.getPassword());

      return subscriptionPassword;
   }
}
