/*
 * Brings one subscribed library item up to date with its publisher's descriptor as a chain of
 * activity phases. phaseBegin loads the item's latest data, its library and the subscription
 * credentials into fields that every later phase reads. phaseFindChanges matches publisher files
 * to stored file models by name and sorts them into new or changed files, removed files, and
 * existing files whose content is not on disk. phaseSyncContent submits an update-session activity
 * and a file-retrieval activity, and phaseSessionCommitResult checks them, restarting from
 * phaseFindChanges once if direct sync failed. The item's metadata is then updated if outdated,
 * tags and metadata are replaced, and the sync date and change notifications are recorded.
 */
package com.vmware.cl.vcsp.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.UpdateLibraryItemActivity;
import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.converters.LibraryEntityToSubscriptionInfoConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.metadata.ItemMetadataService;
import com.vmware.cl.metadata.Metadata;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.tagging.Tag;
import com.vmware.cl.tagging.TaggingService;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.vcsp.activities.sessions.CreateAndCommitUpdateSessionActivity;
import com.vmware.cl.vcsp.model.VcspFile;
import com.vmware.cl.vcsp.model.VcspLibraryItem;
import com.vmware.cl.vcsp.model.VcspTag;
import com.vmware.cl.vcsp.sync.VcspSyncStrategy;
import com.vmware.cl.vcsp.utils.VcspEndpointSelector;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.vapi.std.errors.InternalServerError;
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
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Publisher update sync activity.
 */
@PropagateCancelation
@TransientActivity
public class VcspUpdateActivity extends SimpleActivity<Void> {

   /**
    * Phase methods are not called directly; each phase returns the result of calling the next
    * phase method on this object, which yields the Phase the toolkit runs next with the given
    * arguments.
    */
   private static final VcspUpdateActivity PHASES = Phases.of(VcspUpdateActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(VcspUpdateActivity.class);

   /**
    * Keys used with registerFuture and getFutureResult; the session and retrieve keys are read
    * back in phaseSessionCommitResult, the item-update key in phaseUpdateLibraryItemResult.
    */
   private static final String VCSP_UPDATE_LIBRARY_ITEM = "vcsp-update-library-item";
   private static final String SESSION_COMMIT_FUTURE = "commit-session-future";
   private static final String RETRIEVE_FILES_FUTURE = "retrieve-files-future";

   /**
    * Runs only the UpdateLibraryItemActivity; the session and retrieval activities go through
    * activityExecutor below.
    */
   @Autowired
   private SimpleActivityExecutor executor;

   @Autowired
   private LibraryRepository libraryRepository;

   @Autowired
   private LibraryItemRepository itemRepository;

   @Autowired
   private LibraryItemRepositoryUtil libraryItemRepositoryUtil;

   @Autowired
   private TaggingService taggingService;

   @Autowired
   private ItemMetadataService itemMetadataService;

   @Autowired
   private CryptoService cryptoService;

   @Autowired
   private SimpleActivityExecutor activityExecutor;

   @Autowired
   protected InvSvcPublisher invSvcPublisher;

   @Autowired
   ChangeDataCapturer changeDataCapturer;

   @Autowired
   private VcspEndpointSelector vcspEndpointSelector;

   @Autowired
   private LibraryUtilityService libUtilityService;

   @Autowired
   private LibraryEntityToSubscriptionInfoConverter subscriptionInfoConverter;

   @Autowired
   private VcspSyncStrategy vcspSyncStrategy;

   @Autowired
   private TypeAdapterManager typeAdapterManager;

   @Autowired
   private FeatureManager featureManager;

   private URI libraryId;

   private VcspLibraryItem publisherItem;

   private boolean forceSyncContent;

   private URI publishedLibraryItemId;

   private SubscriptionInfo subscriptionInfo;

   private LibraryItemData libraryItemData;

   private boolean onDemand;

   /**
    * Decrypted in validate and copied into every TransferEndpoint; being transient, it is left out
    * of Java serialization of this activity.
    */
   private transient char[] subscriptionPassword;

   private StorageBacking.Type subLibStorageBackingType;

   /**
    * Set from the endpoint selector in validate, then only ever switched off: by an HTTP or HTTPS
    * file URI in updateDirectSync or by a failed transfer. Validate does not run again, so a
    * restart from phaseFindChanges keeps it off.
    */
   private boolean useDirectSync = false;

   /**
    * Default no-args constructor.
    */
   public VcspUpdateActivity() {
   }

   /**
    * The subscriber item id becomes this activity's entity id, which every phase reads back
    * through getEntityIdAsUri.
    */
   public VcspUpdateActivity(URI libraryId, VcspLibraryItem publisherItem,
                             URI subscriberItemId, boolean forceSyncContent) {
      super(ClsIdUtils.generateActivityHandle(), subscriberItemId);
      this.libraryId = libraryId;
      this.publisherItem = publisherItem;
      this.forceSyncContent = forceSyncContent;
   }

   /**
    * Returns true to indicate that this Activity can be cancelled.
    */
   @Override
   public boolean isCancelable() {
      return true;
   }

   /**
    * Checked at the start of phaseFindChanges and phaseSyncContent, so a cancel request stops the
    * run before any activity is submitted.
    */
   private void cancelIfRequested() {
      if (isCanceled()) {
         logger.info("VcspUpdateActivity cancelled.");
         throw new CancellationException();
      }
   }

   @Override
   public Phase phaseBegin() {
      return validate();
   }

   private Phase validate() {
      assert (libraryId != null) : "Library ID should be populated here";
      assert (publisherItem != null) : "Publisher Item should be populated here";

      URI libraryItemId = getEntityIdAsUri();
      // Cached for all later phases: its file models drive change detection and its version model
      // supplies the source id, compatibility version and version id.
      libraryItemData = libraryItemRepositoryUtil.getLatestData(libraryItemId, true);
      if (libraryItemData == null) {
         logger.error("Latest version of library item {} not found.", libraryItemId);
         throw VapiErrorBuilder.build(
               NotFound.class, MessageKeys.library_item_not_found, libraryItemId.toString());
      }

      LibraryEntity libraryModel = libraryRepository.findOne(libraryId);
      if (libraryModel == null) {
         logger.error("Library {} not found.", libraryId);
         throw VapiErrorBuilder.build(
               NotFound.class, MessageKeys.library_not_found, libraryId.toString());
      }

      assert libraryModel.getStorages().size() > 0;
      // Only the first storage backing is used; its type is what the endpoint selector gets when
      // picking direct-sync file URIs.
      subLibStorageBackingType = libraryModel.toLibrary().getStorageBackings().get(0).getType();

      // A descriptor with a null or empty file list fails here with NotFound, before any
      // subscription state is computed.
      if (publisherItem.getFiles() == null || publisherItem.getFiles().isEmpty()) {
         logger.warn("No content found in the publisher JSON for item {}.", libraryItemId.toString());
         throw VapiErrorBuilder.build(
               NotFound.class, MessageKeys.json_descriptor_not_found, libraryItemId.toString());
      }

      // A zero-copy subscription counts as not on demand, so its missing content is fetched even
      // without forceSyncContent.
      onDemand = libraryModel.isSubscriptionOnDemand()
            && !libUtilityService.isZeroCopySubscribed(libraryModel);

      subscriptionInfo = subscriptionInfoConverter.convert(libraryModel);

      subscriptionPassword = getSubscriptionPassword(subscriptionInfo);

      // Passed on to the update session as the publisher-side id of this item.
      publishedLibraryItemId = libraryItemData.getVersionModel().getSourceId();

      useDirectSync = vcspEndpointSelector.isDirectSyncEnabled();

      // next phase
      return PHASES.phaseFindChanges();
   }

   /**
    * A null or empty stored password yields null instead of being passed to decrypt.
    */
   private char[] getSubscriptionPassword(SubscriptionInfo subscriptionInfo) {
      char[] subscriptionPassword = ArrayUtils.isEmpty(subscriptionInfo.getPassword()) ? null
            : cryptoService.decrypt(subscriptionInfo.getPassword());
      return subscriptionPassword;
   }

   /**
    * Maps subscriber file names to their models; phaseFindChanges removes each matched name, so
    * the names left over are the removed files.
    */
   private Map<String, FileModel> buildFileModelMap(LibraryItemData subscriberItemData) {
      Map<String, FileModel> fileModelMap = new HashMap<>();

      for (FileModel fileModel : subscriberItemData.getFileModels()) {
         // Names must be unique; with assertions disabled, a later duplicate silently replaces the
         // earlier entry.
         assert (!fileModelMap.containsKey(fileModel.getName()));
         fileModelMap.put(fileModel.getName(), fileModel);
      }

      return fileModelMap;
   }

   public Phase phaseFindChanges() {
      cancelIfRequested();

      Map<String, FileModel> fileModelMap = buildFileModelMap(libraryItemData);

      List<VcspFile> newOrUpdatedFiles = new ArrayList<>();
      Map<URI, TransferEndpoint> retrieveFilesEndpointMap = new HashMap<>();

      // Example: subscriber has a.ovf, b.vmdk; publisher lists a.ovf (outdated) and c.vmdk. Both
      // go to newOrUpdatedFiles and b.vmdk ends up in removedFiles. An up-to-date file that is not
      // on disk is fetched only when content is forced or the subscription is not on demand.
      for (VcspFile vcspFile : publisherItem.getFiles()) {
         String fileName = vcspFile.getName();
         FileModel fileModel = fileModelMap.get(fileName);
         if (fileModel == null) {
            // new file
            newOrUpdatedFiles.add(vcspFile);
         } else if (vcspSyncStrategy.isContentOutdated(vcspFile, fileModel,
               libraryItemData.getVersionModel().getBackwardCompatibilityVersion())) {
            // cached file info does not match the publisher's
            newOrUpdatedFiles.add(vcspFile);
         } else if ((forceSyncContent || !onDemand)
               && !fileModel.isOnDisk()) {
            // force sync/non-onDemand without content
            URI fileTransferUri = getFileTransferUri(vcspFile);
            // Keyed by the subscriber's file model id, so RetrieveFilesActivity downloads into the
            // existing file rather than creating a new one.
            retrieveFilesEndpointMap.put(fileModel.getId(), createTransferEndpoint(fileTransferUri));
            // Called after the URI is chosen, so if this file's URI is HTTP based, only the files
            // later in the loop switch to their first publisher href.
            updateDirectSync(fileTransferUri);
         }

         // Runs for every publisher file, including ones that were new, unchanged or queued for
         // retrieval.
         fileModelMap.remove(fileName);
      }

      Set<String> removedFiles = new HashSet<>(fileModelMap.keySet());

      discardIfOnlyOptionalFiles(newOrUpdatedFiles);

      // Reduces to "not on demand or forced". Example: on demand without force, changed files are
      // still recorded by the session but their content is not downloaded.
      boolean retrieveNewOrUpdatedFiles = newOrUpdatedFiles.size() > 0
            && (!onDemand || (onDemand && forceSyncContent));
      return PHASES.phaseSyncContent(
            newOrUpdatedFiles, retrieveNewOrUpdatedFiles, removedFiles, retrieveFilesEndpointMap);
   }

   /*
    * If the changed files are all optional ones (mf, cert), clear the list so that they are
    * ignored during sync.
    */
   private void discardIfOnlyOptionalFiles(List<VcspFile> newOrUpdatedFiles) {
      // With OVA support off or nothing changed, the list is left as it is.
      if (!featureManager.isEnabled(Feature.OVA_SUPPORT) || newOrUpdatedFiles.size() == 0) {
         return;
      }

      String itemType = libraryItemData.getItemModel().getType();
      TypeAdapter adapter = typeAdapterManager.lookup(itemType);

      if (adapter == null) {
         // no adapter, nothing we can do
         return;
      }

      boolean allFilesOptional = true;
      for (VcspFile file : newOrUpdatedFiles) {
         if (!adapter.isFileOptional(file.getName())) {
            allFilesOptional = false;
            break;
         }
      }

      // Clearing the list does not stop a session from being created when removedFiles is
      // non-empty.
      if (allFilesOptional) {
         logger.warn("Published library item {} does not contain any new or updated files except"
               + " mf, cert. Ignoring the mf, cert files at publisher during sync of subscriber"
               + " item {}.", publisherItem.getId(), getEntityIdAsUri());
         newOrUpdatedFiles.clear();
      }

      return;
   }

   public Phase phaseSyncContent(List<VcspFile> newOrUpdatedFiles, boolean retrieveNewOrUpdatedFiles,
                                 Set<String> removedFiles, Map<URI, TransferEndpoint> retrieveFilesEndpointMap) {
      cancelIfRequested();

      URI libraryItemId = getEntityIdAsUri();

      // No session is created when nothing was added, changed or removed.
      if (newOrUpdatedFiles.size() + removedFiles.size() > 0) {
         CreateAndCommitUpdateSessionActivity activity =
               new CreateAndCommitUpdateSessionActivity(libraryId, libraryItemId, subscriptionInfo,
                     publisherItem, publishedLibraryItemId, newOrUpdatedFiles, removedFiles,
                     retrieveNewOrUpdatedFiles, useDirectSync);
         registerFuture(SESSION_COMMIT_FUTURE, activityExecutor.submit(activity));
      }

      // Runs alongside the session activity; both futures are checked together in
      // phaseSessionCommitResult.
      if (retrieveFilesEndpointMap.size() > 0) {
         // download content of existing files that is not on disk
         RetrieveFilesActivity downloadExistingFiles =
               new RetrieveFilesActivity(
                     libraryItemId, retrieveFilesEndpointMap,
                     libraryItemData.getVersionModel().getId());
         registerFuture(RETRIEVE_FILES_FUTURE, activityExecutor.submit(downloadExistingFiles));
      }
      return PHASES.phaseSessionCommitResult();
   }

   private TransferEndpoint createTransferEndpoint(URI fileUri) {
      TransferEndpoint fileEndpoint = new TransferEndpoint();
      fileEndpoint.setUri(fileUri);
      fileEndpoint.setPassword(subscriptionPassword);
      fileEndpoint.setUserName(subscriptionInfo.getUserName());
      fileEndpoint.setSslCertificateThumbprint(subscriptionInfo.getSslThumbprint());
      return fileEndpoint;
   }

   /**
    * Direct sync asks the selector for a URI suited to the subscriber's storage backing type;
    * otherwise the publisher's first href is used.
    */
   private URI getFileTransferUri(VcspFile vcspFile) {
      if (useDirectSync) {
         return vcspEndpointSelector.selectFileUri(vcspFile, subLibStorageBackingType);
      } else {
         return vcspFile.getHrefs().get(0);
      }
   }

   private void updateDirectSync(URI fileTransferUri) {
      // Once false, later calls and later phases all use first-href HTTP streaming.
      if (useDirectSync && ("http".equalsIgnoreCase(fileTransferUri.getScheme())
            || "https".equalsIgnoreCase(fileTransferUri.getScheme()))) {
         // fall back to HTTP based streaming if one of the files uses HTTP based streaming
         useDirectSync = false;
      }
   }

   public Phase phaseSessionCommitResult() {
      URI libraryItemId = getEntityIdAsUri();

      Set<String> completedFutures = getCompletedFutures();

      // The first failed future ends the phase; any other results are not examined.
      for (String completedFuture : completedFutures) {
         try {
            getFutureResult(completedFuture);
         } catch (ExecutionException e) {
            logger.warn("Uploading files to library item {} in library {} failed.",
                  new Object[] {libraryItemId.toString(), libraryId, e.getCause()});
            // Direct sync is turned off before deciding, so a restarted attempt uses hrefs and a
            // second failure goes straight to finish.
            if (useDirectSync) {
               // disable direct sync for the next attempt
               useDirectSync = false;
               if (shouldFallback(e.getCause())) {
                  // direct sync failed, fall back to http based streaming
                  logger.warn("Transfer content with direct sync failed, fall back to default http"
                        + " based streaming for library item {}", libraryItemId);
                  // Recomputes changes from scratch against the cached libraryItemData, reusing
                  // the same credentials.
                  return PHASES.phaseFindChanges();
               }
            }
            // Reached when direct sync was off, or when shouldFallback rejects the error.
            return finish(ExceptionUtils.unwrap(e));
         }
      }

      // call UpdateLibItem
      return phaseUpdateLibraryItem();
   }

   /**
    * Returns false only for an InternalServerError whose message says no host can transfer files,
    * since HTTP streaming cannot help there; any other cause, including null, falls back.
    */
   private boolean shouldFallback(Throwable cause) {
      boolean shouldFallback = true;
      if (cause != null && cause instanceof InternalServerError) {
         String errorMessage = ((InternalServerError) cause).getMessage();
         if (errorMessage != null &&
               (errorMessage.contains("Cannot find a host to transfer files")
                     ||  errorMessage.contains("No connected and accessible host"))) {
            shouldFallback = false;
         }
      }
      return shouldFallback;
   }

   public Phase phaseUpdateLibraryItem() {
      URI libraryItemId = getEntityIdAsUri();

      // When the publisher metadata matches the stored version, the item update and its result
      // phase are skipped.
      if (vcspSyncStrategy.isMetadataOutdated(publisherItem, libraryItemData.getVersionModel())) {
         logger.debug("library item {} metadata is different from the one on the vcsp server "
               + "({})", libraryItemId, publisherItem.getVersion());

         ItemModel libraryItem = getLibraryItemSpec(libraryItemId);

         // The publisher version and generation number are handed to the update activity so the
         // stored version follows the publisher's.
         long metadataVersion = Long.valueOf(publisherItem.getVersion());
         Long metadataGenerationNum = publisherItem.getMetadataGenerationNum();

         UpdateLibraryItemActivity updateLibItemActivity =
               new UpdateLibraryItemActivity(libraryItemId, libraryItem, metadataVersion,
                     metadataGenerationNum);
         ListenableFuture<?> future = executor.submit(updateLibItemActivity);
         registerFuture(VCSP_UPDATE_LIBRARY_ITEM, future);

         return PHASES.phaseUpdateLibraryItemResult();
      }

      // skip phaseUpdateLibraryItemResult
      logger.debug("library item {} metadata is the same as the one on the vcsp server "
            + "({})", libraryItemId, publisherItem.getVersion());
      return PHASES.phaseUpdateTags();
   }

   /**
    * Starts from the stored item model and overwrites only name, description, type and library id
    * with publisher values.
    */
   private ItemModel getLibraryItemSpec(URI itemId) {
      ItemModel libraryItem = libraryItemRepositoryUtil.toLibraryItem(itemId);

      libraryItem.setName(publisherItem.getName());
      libraryItem.setDescription(publisherItem.getDescription());
      libraryItem.setType(publisherItem.getType());
      libraryItem.setLibraryId(libraryId.toString());
      return libraryItem;
   }

   public Phase phaseUpdateLibraryItemResult() {
      URI libraryItemId = getEntityIdAsUri();

      try {
         // Waits for the update activity; its failure ends the run with the unwrapped cause, so
         // tags and sync date are not updated.
         getFutureResult(VCSP_UPDATE_LIBRARY_ITEM);
         return PHASES.phaseUpdateTags();
      } catch (ExecutionException e) {
         logger.error("Updating of library item {} in library {} failed.", libraryItemId, libraryId);
         return finish(ExceptionUtils.unwrap(e));
      }
   }

   public Phase phaseUpdateTags() {
      URI libraryItemId = getEntityIdAsUri();

      // existing metadata is always replaced on sync
      itemMetadataService.removeAll(libraryItemId);

      // With no publisher metadata, nothing is set after the removal above, so the item is left
      // with no metadata.
      if (publisherItem.getMetadata() != null && publisherItem.getMetadata().size() > 0) {
         List<Tag> tagList = new ArrayList<>();
         List<Metadata> metadataList = new ArrayList<>();

         for (VcspTag vcspTag : publisherItem.getMetadata()) {
            // replicate the metadata, skipping the SYSTEM `type-metadata` entry
            if (!("SYSTEM".equals(vcspTag.getDomain())
                  && "type-metadata".equals(vcspTag.getKey()))) {

               // Each replicated entry yields both a tag and a metadata pair with the same key and
               // value.
               Tag tag = new Tag(vcspTag.getKey(), vcspTag.getValue());
               tagList.add(tag);

               Metadata metadata = new Metadata();
               metadata.setKey(vcspTag.getKey());
               metadata.setValue(vcspTag.getValue());
               metadataList.add(metadata);
            }
         }

         // Tags are set only when at least one entry survived the SYSTEM filter.
         if (tagList.size() > 0) {
            taggingService.set(libraryItemId, tagList);
            logger.debug("Library Item {} tags updated.", libraryItemId);
         }

         if (metadataList.size() > 0) {
            itemMetadataService.set(libraryItemId, metadataList);
            logger.debug("Library Item {} metadata updated.", libraryItemId);
         }
      }

      LibraryItemModel itemModel = itemRepository.findOne(libraryItemId);
      // Stamped with the current time only when the whole sync got this far, whether or not
      // anything changed.
      itemModel.setLastSyncDate(Calendar.getInstance());
      itemRepository.save(itemModel);

      // Publishes the modification after the save so consumers see the new sync date.
      invSvcPublisher.queueModifyChange(libraryItemId, ItemModel.class);
      changeDataCapturer.recordModify(libraryItemId, ItemModel.class);

      // Finishes with no error.
      return finish();
   }
}
