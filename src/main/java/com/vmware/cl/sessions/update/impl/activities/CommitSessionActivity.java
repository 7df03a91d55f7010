/*
 * Commits a library item update session through a chain of activity phases. It moves the session
 * from ACTIVE to COMMIT_REQUESTED and checks or waits for transfer validation. It then builds a
 * new library item version with its file, file-version, type-adapter and metadata rows, saves them
 * in one repository call and marks the session COMMITTED. Later phases clean up session resources,
 * may persist item JSON, queue inventory and change-data notifications, submit a content purge and
 * complete the session task. Fields set in early phases (libraryId, libraryItemId, metadataClass,
 * isJsonPersistenceRequired, newLibraryItemVersionId) are read by later ones, futures registered
 * under string keys carry results between phases, and phaseFinally decides whether a failure
 * returns the session to ACTIVE or marks it failed.
 */
package com.vmware.cl.sessions.update.impl.activities;

import com.google.common.collect.Sets;
import com.vmware.cl.cdc.ChangeDataCapturer;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.InvSvcPublisher;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.FileVersionModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.model.MetadataModel;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.TypeAdapterModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.MetadataRepository;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.IllegalUpdateSessionStateException;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionState;
import com.vmware.cl.sessions.update.impl.InternalUpdateSessionService;
import com.vmware.cl.sessions.update.impl.UpdateSessionFileImpl;
import com.vmware.cl.sessions.update.impl.UpdateSessionInfoImpl;
import com.vmware.cl.storage.activities.PurgeLibraryItemVersionContentActivity;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.cl.typeadapter.InvalidFile;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterJsonMapper;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.LibraryUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.utils.sessions.UpdateSessionUtils;
import com.vmware.cl.vcsp.activities.PersistLibraryItemJsonActivity;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.item.FileTypes;
import com.vmware.content.library.item.updatesession.PreviewWarningInfo;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.task.TaskService;

import java.net.URI;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CommitSessionActivity extends SimpleActivity<Void>  {
   /**
    * Each phase method returns a Phase obtained by calling a method on this instance, which is how
    * it names the phase to run next instead of calling it directly.
    */
   private static final CommitSessionActivity PHASES = Phases.of(CommitSessionActivity.class);
   private static final Logger logger = LoggerFactory.getLogger(CommitSessionActivity.class);
   /**
    * Keys for futures that one phase registers and the following phase reads with getFutureResult;
    * each key is written and read by exactly one pair of phases.
    */
   private static final String GENERATE_JSON_FILE_FUTURE = "generate-json-file-future";
   private static final String VALIDATION_FUTURE = "validation-future";
   private static final String COMPLETE_TASK_FUTURE = "complete-task-future";
   /**
    * Used only in the rejection error to report that ACTIVE is the one state from which a commit
    * may start.
    */
   private static final Set<UpdateSessionState> ALLOWED_STATES = Sets.immutableEnumSet(UpdateSessionState.ACTIVE);

   @Autowired
   private InternalUpdateSessionService internalUpdateSessionService;
   @Autowired
   private FileRepository fileRepository;
   @Autowired
   private LibraryRepository libraryRepository;
   @Autowired
   private LibraryItemVersionRepository libraryItemVersionRepository;
   @Autowired
   private LibraryItemRepositoryUtil libraryItemRepositoryUtil;
   @Autowired
   private InvSvcPublisher invSvcPublisher;
   @Autowired
   ChangeDataCapturer changeDataCapturer;
   @Autowired
   private TaskService taskService;
   @Autowired
   private SimpleActivityExecutor activityExecutor;
   @Autowired
   private TypeAdapterJsonMapper typeAdapterJsonMapper;
   @Autowired
   private TypeAdapterManager typeAdapterManager;
   @Autowired
   private FeatureManager featureManager;
   @Autowired
   private MetadataRepository metadataRepo;


   /**
    * The identifier of generated library item version
    */
   private URI newLibraryItemVersionId = null;
   /**
    * The identifier of library
    */
   private URI libraryId = null;
   /**
    * The identifier of the library item
    */
   private URI libraryItemId = null;
   /**
    * Assigned in phaseBegin, although most phases read the id into a local through
    * getEntityIdAsUri instead.
    */
   private URI sessionId = null;
   /**
    * Copied from the session in phaseDoCommit; when non-null, phasePublishToIs queues a second
    * modify change for this metadata class.
    */
   private Class<? extends Structure> metadataClass = null;
   /**
    * Decided in phaseBegin from the library; phaseDoCommitComplete uses it to choose between
    * generating item JSON and publishing directly.
    */
   private boolean isJsonPersistenceRequired = false;
   /**
    * Stays null unless the library's storage type is "Datastore"; while null, updateFileStorage
    * never sets a per-file storage.
    */
   private String libraryDatastoreId;
   /**
    * When non-null, phaseBegin skips the transfer checks and the asynchronous validation and uses
    * this result directly.
    */
   private AdapterResult transferValidationResult = null;
   /**
    * Set when phaseBegin finds the session not ACTIVE; the session then belongs to another commit.
    */
   private boolean sessionStateRejected = false;

   /**
    * Commits the update session. A non-null transferValidationResult skips the
    * transfer validation and is used as the type adapter result.
    */
   public CommitSessionActivity(URI handle, URI sessionId, AdapterResult transferValidationResult) {
      super(handle, sessionId);
      this.transferValidationResult = transferValidationResult;
   }

   /**
    * Leaves transferValidationResult null, so a commit built this way always validates transfers.
    */
   public CommitSessionActivity() {
   }

   @Override
   public Phase phaseBegin() {

      // The begin phase cannot be resumed after a restore, so a restored activity fails here with
      // InternalServerError.
      checkPhaseResume();
      sessionId = getEntityIdAsUri();
      UpdateSessionInfoImpl session = internalUpdateSessionService.getSession(sessionId);
      libraryId = session.getLibraryId();
      LibraryEntity libEntity = libraryRepository.findOne(libraryId);
      isJsonPersistenceRequired = isJsonPersistenceRequired(libEntity);

      Set<StorageModel> storages = libEntity.getStorages();
      // The assert is evaluated only when assertions are enabled; otherwise the first storage from
      // the iterator is used whatever the set size.
      assert (storages != null && storages.size() == 1); // Only one storage during create
      StorageModel libStorage = storages.iterator().next();
      //get datastore id for the libitem
      if("Datastore".equals(libStorage.getType())){
         libraryDatastoreId = libStorage.getStorageUri().toString();
      }

      // The check and the move to COMMIT_REQUESTED happen under the session's lock, so a second
      // concurrent commit sees COMMIT_REQUESTED and is rejected. The rejected flag is set before
      // throwing so that phaseFinally neither reverts nor fails a session that another commit now
      // owns.
      synchronized (session) {
         if (!UpdateSessionState.ACTIVE.equals(session.getState())) {
            sessionStateRejected = true;
            throw new IllegalUpdateSessionStateException("complete", ALLOWED_STATES,
                                                         session.getState(), session.getErrorMessage());
         }
         //Check if any files have been uploaded.
         if (session.isContentChanging() && session.getUpdateFileSet().size() == 0 &&
                                                                 session.getDeleteFileSet().size() == 0) {
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class, MessageKeys.update_session_no_files);
         }
         session.setState(UpdateSessionState.COMMIT_REQUESTED);
      }

      // Validate files before committing
      if (transferValidationResult != null) {
         logger.debug("skip validating transfers, use provided type adapter result for session {} commit.",
                      sessionId);
         return updateTypeAdapterMetadata(transferValidationResult);
      }
      // Every update file must have finished transferring. The first file that is not DONE raises
      // NotAllowedInCurrentState, which phaseFinally answers by putting the session back to ACTIVE
      // so the client can finish uploading and retry.
      if (session.isContentChanging()) {
         for (String fileName : session.getUpdateFileSet()) {
            UpdateSessionFile sessionFile = session.getUpdateFile(fileName);
            TransferStatus transferStatus = sessionFile.getTransferStatus();
            if (!TransferStatus.DONE.equals(transferStatus)) {
               throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                                            MessageKeys.update_session_file_not_received,
                                            sessionFile.getName(),
                                            transferStatus);
            }
         }

         // Validation runs asynchronously; phaseVerifyValidationResults blocks on this future.
         registerFuture(VALIDATION_FUTURE, internalUpdateSessionService.validateTransfers(sessionId));
         return PHASES.phaseVerifyValidationResults();
      } else {
         // Sessions without content change, such as a description-only update, skip validation and
         // commit with a null file-info map, so file sizes and checksums come from the session
         // files.
         return PHASES.phaseDoCommit(null);
      }
   }

   public Phase phaseVerifyValidationResults() {
      // Like phaseBegin, this phase runs before the version exists and so cannot be resumed after
      // a restore.
      checkPhaseResume();
      try {
         AdapterResult result = getFutureResult(VALIDATION_FUTURE);
         // Builds two space-separated lists for the error. For example, invalid a.ovf with reason
         // "bad" and missing b.vmdk give "a.ovf: bad " and "b.vmdk ". Finishing with
         // NotAllowedInCurrentState makes phaseFinally revert the session to ACTIVE.
         if (result.getInvalidFiles().size() > 0 || result.getMissingFiles().size() > 0) {
            String invalidFileMsg = "";
            for (InvalidFile file : result.getInvalidFiles().values()) {
               invalidFileMsg += file.getFileName();
               invalidFileMsg += ": ";
               invalidFileMsg += file.getReason();
               invalidFileMsg += " ";
            }
            String missingFileMsg = "";
            for (FileTypes.Info file : result.getMissingFiles()) {
               missingFileMsg += file.getName();
               missingFileMsg += " ";
            }
            return finish(VapiErrorBuilder.build(
                  NotAllowedInCurrentState.class,
                  MessageKeys.session_has_missing_or_invalid_files,
                  invalidFileMsg,
                  missingFileMsg
            ));
         }

         // Verify warnings have been acknowledged by clients
         Set<PreviewWarningInfo> notAckedWarnings = internalUpdateSessionService.getNotAckedWarnings(sessionId, result.getAckRequiredWarnings());
         // Warnings the adapter marked as needing acknowledgement but that the client has not
         // acknowledged fail the session outright. Because the error is InvalidArgument,
         // phaseFinally also treats it as a failure rather than a revert.
         if (!notAckedWarnings.isEmpty()) {
            String errMsg = UpdateSessionUtils.getErrMsgForNotAckedWarnings(notAckedWarnings);
            logger.error("There are some warnings {} are not acknowledged by clients for session {}, fail the commission.", errMsg, sessionId);
            InvalidArgument error = VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.warnings_not_acked, sessionId, errMsg);
            internalUpdateSessionService.fail(sessionId, errMsg);
            return finish(error);
         }

         logger.debug("session {} is valid and can be committed", getEntityIdAsUri());
         return updateTypeAdapterMetadata(result);
      } catch (ExecutionException e) {
         // The unwrapped cause becomes the activity error, and its type decides in phaseFinally
         // whether the session reverts to ACTIVE or is marked failed.
         return finish(ExceptionUtils.unwrap(e));
      }
   }

   /**
    * Stores the adapter metadata as JSON together with its class on the session before the commit
    * phase, because createNewVersionModel and createNewTypeModel read it back through
    * session.getMetadata().
    */
   private Phase updateTypeAdapterMetadata(AdapterResult result) {
      final URI sessionId = getEntityIdAsUri();
      Structure metadata = result.getMetadata();
      if (metadata != null) {
         logger.debug("setting metadata for session {}", sessionId);
         internalUpdateSessionService.setTypeAdapterMetadata(sessionId,
               typeAdapterJsonMapper.toJson(metadata), metadata.getClass());
      }
      return PHASES.phaseDoCommit(result.getUpdatedFiles());
   }

   public Phase phaseDoCommit(Map<String, FileTypes.Info> updatedFileInfoMap) {
      URI sessionId = getEntityIdAsUri();
      // On a normal run this returns null. After a restore it either skips ahead to
      // phaseDoCommitComplete or throws, so the version rows are never built twice.
      Phase resumePhase = checkPhaseResumeAtCommit(sessionId);
      if (resumePhase != null) {
         return resumePhase;
      }

      UpdateSessionInfoImpl session = internalUpdateSessionService.getSession(sessionId);
      libraryItemId = session.getLibraryItemId();
      metadataClass = session.getMetadataClass();
      Long contentVersion = session.getLibraryItemContentVersion();
      URI baseVersionId = session.getLibraryItemVersionId();
      // The new version reuses the session id, which is what lets checkPhaseResumeAtCommit find an
      // already saved version by session id after a restore.
      URI versionId = sessionId;

      logger.debug("creating new version for library item {}, base version is {}", libraryItemId, contentVersion);

      LibraryItemVersionModel baseVersionModel = libraryItemVersionRepository.findOne(baseVersionId);

      if (baseVersionModel == null) {
         logger.warn("cannot find library item version {} during session {} commit. Ignoring commit", baseVersionId, sessionId);
         // The base version disappearing mid-commit ends the activity with a
         // ConcurrentModificationException, which phaseFinally handles as a failure rather than a
         // revert.
         return finish(new ConcurrentModificationException("Library version " + baseVersionId + " was concurrently removed"));
      }
      LibraryItemVersionModel versionModel = createNewVersionModel(baseVersionModel, versionId, session);

      List<FileModel> baseFileModels = fileRepository.findByLibraryItemVersionId(baseVersionId);

      Map<String, UpdateSessionFileImpl> sessionFiles = session.getExtendedFileImplMap();
      TypeAdapter adapter = typeAdapterManager.lookup(session.getItemType());

      //names of session files that are candidates for new file models
      Set<String> newFileNames = new HashSet<>();
      // With OVA_SUPPORT enabled, only session files that shouldTransferToStorageBacking accepts
      // can become new file rows; otherwise every session file is a candidate.
      if (featureManager.isEnabled(Feature.OVA_SUPPORT)) {
         for (String fileName: sessionFiles.keySet()) {
            UpdateSessionFileImpl sessionFile = sessionFiles.get(fileName);
            if (UpdateSessionUtils.shouldTransferToStorageBacking(adapter, sessionFile.getName())) {
               newFileNames.add(fileName);
            }
         }
      } else {
         newFileNames.addAll(sessionFiles.keySet());
      }
      List<FileModel> fileModels = new ArrayList<>();
      List<FileVersionModel> fileVersionModels = new ArrayList<>();
      List<FileVersionModel> fileVersionToBeDeleted = new ArrayList<>();

      long totalItemVersionSize = 0L;

      // Each base file falls into one of three cases: deleted, replaced or kept. Its name is
      // removed from newFileNames so it is not added again as a new file. For example, with base
      // {a,b,c}, delete set {c} and session files {a,d}: a gets a fresh model, b is linked
      // unchanged, c is dropped and d is added. The size is then the sum of a', b and d'.
      for (FileModel baseFileModel : baseFileModels) {
         String fileName = baseFileModel.getName();
         //If same file name found in update file session, it's the file to be updated
         newFileNames.remove(fileName);

         // A name that is both in the delete set and in the session files counts as an update, not
         // a delete.
         if (session.getDeleteFileSet().contains(fileName) && !sessionFiles.containsKey(fileName)) {
            //File to be deleted
            continue;
         } else if (sessionFiles.containsKey(fileName)) {
            // update existing file.
            UpdateSessionFileImpl sessionFile = sessionFiles.get(fileName);
            FileModel updatedFileModel = createUpdateFileModel(baseFileModel, sessionFile, updatedFileInfoMap,
                                                               libraryDatastoreId, session.isContentChanging());
            fileModels.add(updatedFileModel);
            fileVersionModels.add(new FileVersionModel(versionId, updatedFileModel.getId()));
            totalItemVersionSize += updatedFileModel.getSize();
         } else {
            // keep the same file model.
            fileVersionModels.add(new FileVersionModel(versionId, baseFileModel.getId()));
            // A kept file is linked to the new version, and the base version's link to the same
            // file goes into the list handed to saveItemVersion as links to delete.
            fileVersionToBeDeleted.add(new FileVersionModel(baseVersionId, baseFileModel.getId()));
            totalItemVersionSize = totalItemVersionSize + baseFileModel.getSize();
         }
      }

      //Add all the new files
      for (String fileName : newFileNames) {
         UpdateSessionFileImpl sessionFile = sessionFiles.get(fileName);
         //If it's null, this is from base version set, shouldn't happen
         assert (sessionFile != null);
         FileModel newFileModel = createNewFileModel(
               sessionFile, updatedFileInfoMap, libraryDatastoreId, session.isContentChanging());
         fileModels.add(newFileModel);
         fileVersionModels.add(new FileVersionModel(versionId, newFileModel.getId()));
         totalItemVersionSize += newFileModel.getSize();
      }

      // Replaces the base size that createNewVersionModel copied with the sum computed above.
      versionModel.setSize(totalItemVersionSize);

      List<TypeAdapterModel> typeAdapterModels = createNewTypeModel(versionModel.getId(), session);

      List<MetadataModel> metadataModels =  createNewItemMetadataModels(versionId, session);

      // All rows for the version are handed over in a single call, and the id of the returned
      // model is the one later used for the purge.
      versionModel = libraryItemRepositoryUtil.saveItemVersion(
            versionModel, fileModels, fileVersionModels,
            fileVersionToBeDeleted, typeAdapterModels, metadataModels);

      newLibraryItemVersionId = versionModel.getId();

      // COMMITTED is set only after the save; phaseFinally reverts only COMMIT_REQUESTED, so a
      // failure after this point never reopens the session.
      synchronized (session) {
         session.setState(UpdateSessionState.COMMITTED);
      }

      logger.debug("committed changes to library item {} as part of session {}. Created version {}",
                   libraryItemId,
                   sessionId,
                   newLibraryItemVersionId);

      return PHASES.phaseDoCommitComplete();
   }

   public Phase phaseDoCommitComplete() {
      final URI sessionId = getEntityIdAsUri();
      UpdateSessionInfoImpl session = null;
      // After a restore the session may already be gone; a missing session is tolerated only in
      // that case and is rethrown on a normal run.
      try {
         session = internalUpdateSessionService.getSession(sessionId);
      } catch (SessionNotFoundException notFound) {
         if (!getIsRestored()) {
            throw notFound;
         }
         logger.debug("Ignore session {} not found at startup upon activity restore", sessionId);
      }
      if (session != null) {
         internalUpdateSessionService.cleanUpdateSessionResources(session);
      }

      // JSON generation runs only for libraries that are published and have JSON persistence
      // enabled, as decided in phaseBegin.
      if (isJsonPersistenceRequired) {
         return PHASES.phaseGenerateItemJson();
      } else {
         return PHASES.phasePublishToIs();
      }
   }

   public Phase phaseGenerateItemJson() {
      PersistLibraryItemJsonActivity persistLibItemJsonActivity
            = new PersistLibraryItemJsonActivity(libraryId, libraryItemId);
      // The JSON activity runs on the executor; the next phase waits for its future.
      Future<?> future = activityExecutor.submit(persistLibItemJsonActivity);
      registerFuture(GENERATE_JSON_FILE_FUTURE, future);
      return PHASES.phaseGenerateItemJsonComplete();
   }

   public Phase phaseGenerateItemJsonComplete() {
      final URI sessionId = getEntityIdAsUri();
      try {
         // A JSON persistence failure is only logged, because the version is already saved, so the
         // commit still goes on to publishing.
         Object ignored = getFutureResult(GENERATE_JSON_FILE_FUTURE);
      } catch (ExecutionException e) {
         logger.error("Unable to persist library item json files for session {}", sessionId, e);
      }
      return PHASES.phasePublishToIs();
   }

   public Phase phasePublishToIs() {
      // The item change is both queued for the inventory service and recorded for change data
      // capture; the metadata class change goes only to the inventory service.
      invSvcPublisher.queueModifyChange(libraryItemId, ItemModel.class);
      changeDataCapturer.recordModify(libraryItemId, ItemModel.class);

      if (metadataClass != null) {
         invSvcPublisher.queueModifyChange(libraryItemId, metadataClass);
      }
      return PHASES.phaseComplete();
   }

   public Phase phaseComplete() {
      final URI sessionId = getEntityIdAsUri();
      UpdateSessionInfoImpl session = internalUpdateSessionService.getSession(sessionId);
      // Relies on phaseDoCommit having run in this activity to set the new version id.
      assert(newLibraryItemVersionId != null);
      PurgeLibraryItemVersionContentActivity purgeActivity = new PurgeLibraryItemVersionContentActivity(
                    session.getLibraryId(), session.getLibraryItemId(), newLibraryItemVersionId);
      // The purge is submitted without registering its future, so the commit neither waits for it
      // nor sees its failures.
      activityExecutor.submit(purgeActivity);

      // Only task-enabled sessions complete a task; its outcome is checked in phaseCompleteTask.
      if (session.isTaskEnabled()) {
         registerFuture(COMPLETE_TASK_FUTURE, taskService.completeTask(sessionId.toString(), null));
         return PHASES.phaseCompleteTask();
      }
      return finish();
   }

   public Phase phaseCompleteTask() {
      final URI sessionId = getEntityIdAsUri();
      try {
         // A failed task completion finishes the activity with the unwrapped cause, which
         // phaseFinally then handles by its type.
         Object ignored = getFutureResult(COMPLETE_TASK_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         logger.error("Commit of session {} failed.", sessionId, cause);
         return finish(cause);
      }

      return finish();
   }

   private boolean isJsonPersistenceRequired(LibraryEntity libModel) {
      // Requires a non-null library that is both published and has JSON persistence enabled; any
      // other case returns false.
      if (libModel != null && libModel.isPublished() && libModel.isPersistJsonEnabled()) {

         // Persisting the json file is dictated by if the parent library is
         // published and if jsonPersistence is enabled.
         return true;
      }
      return false;
   }

   /**
    * Returns false only for strings of digits that fit in a long. For example, "42" gives false,
    * "1.0" gives true because of the dot, and a 20-digit number gives true because Long.valueOf
    * overflows.
    */
   private boolean is2013ContentVersion(String contentVersion) {
      assert(contentVersion != null);
      if (StringUtils.isNumeric(contentVersion)) {
         try {
            Long.valueOf(contentVersion);
         } catch (NumberFormatException e) {
            return true;
         }
         return false;
      }
      return true;
   }

   /**
    * Picks the new content version from the session. With base content version 5: null gives 6 and
    * no compatibility version; "1.0" gives 6 and compatibility version "1.0"; "7" gives exactly 7.
    * Database version, metadata version and metadata generation are copied from the base, and
    * createNewVersionModel may raise them later.
    */
   private void setVersions(LibraryItemVersionModel baseVersionModel,
                                   LibraryItemVersionModel versionModel,
                                   UpdateSessionInfoImpl session) {
      String contentVersion = session.getContentVersion();
      if (contentVersion == null) {
         assert(baseVersionModel.getBackwardCompatibilityVersion() == null);
         versionModel.setBackwardCompatibilityVersion(null);
         versionModel.setContentVersion(baseVersionModel.getContentVersion() + 1L);
      } else if (is2013ContentVersion(contentVersion)) {
         versionModel.setContentVersion(baseVersionModel.getContentVersion() + 1L);
         versionModel.setBackwardCompatibilityVersion(contentVersion);
      } else {
         assert(baseVersionModel.getBackwardCompatibilityVersion() == null);
         versionModel.setContentVersion(Long.valueOf(contentVersion));
         versionModel.setBackwardCompatibilityVersion(null);
      }
      versionModel.setDatabaseVersion(baseVersionModel.getDatabaseVersion());
      versionModel.setMetadataVersion(baseVersionModel.getMetadataVersion());
      versionModel.setMetadataGenerationNum(baseVersionModel.getMetadataGenerationNum());
   }

   /**
    * Produces one row per adapter metadata field, each holding that field's value read from the
    * session metadata JSON. The list is empty when the item type has no adapter or the session has
    * no metadata.
    */
   private List<TypeAdapterModel> createNewTypeModel(URI versionId, UpdateSessionInfoImpl session) {
      final String itemType = session.getItemType();
      TypeAdapter adapter = typeAdapterManager.lookup(itemType);
      List<TypeAdapterModel> models = new LinkedList<>();
      if (adapter == null) {
         return models;
      }

      if (session.getMetadata() == null) {
         return models;
      }
      List<String> metadataFields = adapter.getMetadataFields();
      Structure structure = typeAdapterJsonMapper.fromJson(adapter.getStructureType(),
            session.getMetadata());

      for (String field : metadataFields) {
         TypeAdapterModel model = new TypeAdapterModel();
         model.setId(ClsIdUtils.generateId());
         model.setVersionId(versionId);
         model.setKey(field);
         String value = null;
         try {
            value = LibraryUtils.getFieldValue(structure, field, adapter.getStructureType().getName());
         } catch (Exception e) {
            logger.error("Encountered problem extracting value of {} from {}",
                  field, adapter.getStructureType().getName(), e);
            // Any failure to read a field aborts the commit with Unsupported, which phaseFinally
            // handles as a failure.
            throw VapiErrorBuilder.build(Unsupported.class, MessageKeys.unsupported_type_adapter_metadata,
                  field, adapter.getStructureType().getName());
         }
         model.setValue(value);
         models.add(model);
      }
      return models;
   }

   private LibraryItemVersionModel createNewVersionModel(LibraryItemVersionModel baseVersionModel,
                                                         URI versionId,
                                                         UpdateSessionInfoImpl session) {
      // Starts from a copy of the base version's fields; the size is overwritten later in
      // phaseDoCommit.
      LibraryItemVersionModel versionModel = new LibraryItemVersionModel();
      setVersions(baseVersionModel, versionModel, session);
      versionModel.setDescription(baseVersionModel.getDescription());
      versionModel.setLibraryItemId(baseVersionModel.getLibraryItemId());
      versionModel.setName(baseVersionModel.getName());
      versionModel.setSize(baseVersionModel.getSize());
      versionModel.setSourceId(baseVersionModel.getSourceId());
      String metadata = session.getMetadata();
      // Type adapter data is set only when the session carries metadata; otherwise it is left
      // unset on the new model.
      if (metadata != null) {
         versionModel.setTypeAdapterData(metadata);
      }
      // update session also supports description change without content change.
      String description = session.getItemVersionInfo().getItemDescription();
      // A changed description raises the metadata version by one (3 becomes 4) and stamps the
      // generation number with the current time in milliseconds; an unchanged or null description
      // leaves both as copied.
      if (description != null && !description.equals(versionModel.getDescription())) {
         versionModel.setMetadataVersion(versionModel.getMetadataVersion() + 1L);
         versionModel.setMetadataGenerationNum(System.currentTimeMillis());
         versionModel.setDescription(description);
      }
      versionModel.setId(versionId);
      return versionModel;
   }

   /**
    * Builds the row for a file that the base version did not have; its version is 1 unless the
    * session file supplies one.
    */
   private FileModel createNewFileModel(UpdateSessionFile sessionFile, Map<String, FileTypes.Info> updatedFileInfoMap, String libraryDatastoreId, boolean hasContentChange) {
      FileModel newFileModel = new FileModel();
      newFileModel.setId(ClsIdUtils.generateId());
      newFileModel.setName(sessionFile.getName());
      if (sessionFile.getVersion() == null) {
         newFileModel.setVersion(1L);
      } else {
         newFileModel.setVersion(sessionFile.getVersion());
      }
      if (sessionFile.getGenerationNum() != null) {
         newFileModel.setGenerationNum(sessionFile.getGenerationNum());
      }
      if (sessionFile.getStoragePolicyId() != null) {
         newFileModel.setStoragePolicy(sessionFile.getStoragePolicyId());
      }
      updateFileStorage(newFileModel, sessionFile, libraryDatastoreId);

      newFileModel.setUniqueName(sessionFile.getUniqueName());
      assert (sessionFile.getTargetEndpoint() != null);
      newFileModel.setHref(sessionFile.getTargetEndpoint().getUri());

      // With content change, size and checksum come from the transfer and the file is on disk.
      // Otherwise the row is a placeholder that is not on disk, has size 0 and uses the expected
      // checksum if one is known.
      if (hasContentChange) {
         updateFileModelOnSessionContentChange(newFileModel, sessionFile, updatedFileInfoMap);
      } else {
         // new files from update session with NO content change but metadata change
         // or session is not committing any files at all (description change only)
         assert(!sessionFile.getTransferStatus().equals(TransferStatus.DONE));
         newFileModel.setOnDisk(false);
         newFileModel.setSize(0L);
         FileChecksum fileChecksum = sessionFile.getExpectedFileChecksum();
         if (fileChecksum != null) {
            newFileModel.setChecksum(fileChecksum.getChecksum());
         }
      }
      return newFileModel;
   }

   /**
    * An updated file always gets a new row with a fresh id rather than changing the base row, so
    * the base version keeps its own file. Its version is the base version plus one (3 becomes 4)
    * unless the session file supplies one.
    */
   private FileModel createUpdateFileModel(FileModel fileModel, UpdateSessionFile sessionFile,
         Map<String, FileTypes.Info> updatedFileInfoMap, String libraryDatastoreId, boolean hasContentChange) {
      assert (ObjectUtils.equals(fileModel.getName(), sessionFile.getName())) : "File model vs session file mismatch (" + fileModel.getName() + " respectively " + sessionFile.getName() + ")";

      FileModel updatedFileModel = new FileModel();

      updatedFileModel.setId(ClsIdUtils.generateId());
      updatedFileModel.setName(fileModel.getName());
      if (sessionFile.getVersion() == null) {
         updatedFileModel.setVersion(fileModel.getVersion() + 1L);
      } else {
         updatedFileModel.setVersion(sessionFile.getVersion());
      }
      if (sessionFile.getGenerationNum() != null) {
         updatedFileModel.setGenerationNum(sessionFile.getGenerationNum());
      }
      if (sessionFile.getStoragePolicyId() != null) {
         updatedFileModel.setStoragePolicy(sessionFile.getStoragePolicyId());
      }
      updateFileStorage(updatedFileModel, sessionFile, libraryDatastoreId);
      updatedFileModel.setUniqueName(sessionFile.getUniqueName());
      assert (sessionFile.getTargetEndpoint() != null);
      updatedFileModel.setHref(sessionFile.getTargetEndpoint().getUri());
      if (hasContentChange) {
         updateFileModelOnSessionContentChange(updatedFileModel, sessionFile, updatedFileInfoMap);
      } else {
         // files from update session with NO content change but metadata change
         // or session is not committing any files at all (description change only)
         updatedFileModel.setOnDisk(false);
         updatedFileModel.setSize(0L);
         FileChecksum fileChecksum = sessionFile.getExpectedFileChecksum();
         if (fileChecksum != null) {
            updatedFileModel.setChecksum(fileChecksum.getChecksum());
         }
      }
      return updatedFileModel;
   }

   /**
    * The size starts as the session's used bytes but is replaced by the validation map's size when
    * the map has an entry for the file name. The checksum comes from the map entry's checksum
    * info, or from the session's actual checksum only when there is no map entry. It stays an
    * empty string if neither source provides one, even when a map entry exists without checksum
    * info.
    */
   private void updateFileModelOnSessionContentChange(FileModel fileModel, UpdateSessionFile sessionFile, Map<String, FileTypes.Info> updatedFileInfoMap) {
      assert (sessionFile.getTransferStatus().equals(TransferStatus.DONE));

      fileModel.setOnDisk(true);
      long fileSize = sessionFile.getUsedSizeInBytes();
      FileTypes.Info fileInfo = null;

      if (updatedFileInfoMap != null && updatedFileInfoMap.containsKey(fileModel.getName())) {
         fileInfo = updatedFileInfoMap.get(fileModel.getName());
         fileSize = fileInfo.getSize();
      }
      fileModel.setSize(fileSize);

      String checksum = "";
      //get newly calculated checksum from file info
      if (fileInfo != null ) {
         FileTypes.ChecksumInfo newChecksumInfo = fileInfo.getChecksumInfo();
         if (newChecksumInfo != null) {
            checksum = newChecksumInfo.getChecksum();
         }
      } else {
         FileChecksum fileChecksum = sessionFile.getActualFileChecksum();
         if (fileChecksum != null) {
            checksum = fileChecksum.getChecksum();
         }
      }

      fileModel.setChecksum(checksum);
   }

   /**
    * A per-file storage is recorded only when both datastore ids are known and differ; in every
    * other case the storage field is left unset.
    */
   private void updateFileStorage(FileModel fileModel, UpdateSessionFile sessionFile, String libraryDatastoreId) {
      String fileDatastoreId = sessionFile.getDatastoreId();
      if (fileDatastoreId != null && libraryDatastoreId != null &&
            !StorageUtil.isDatastoreIdEqual(fileDatastoreId, libraryDatastoreId)) {
         //only diff case need to populate storage field
         StorageBacking storageBacking = new StorageBacking();
         storageBacking.setDatastoreId(fileDatastoreId);
         storageBacking.setType(StorageBacking.Type.DATASTORE);
         fileModel.setStorage(StorageUtil.toStorageModel(storageBacking));
      }
   }

   /**
    * Produces one metadata row per entry in the session's item metadata, all tied to the new
    * version id; an empty map gives an empty list.
    */
   private List<MetadataModel> createNewItemMetadataModels(URI versionId, UpdateSessionInfoImpl session) {
      Map<String, String> newMetadata = session.getItemVersionInfo().getItemMetadata();
      List<MetadataModel> metadataModels = new ArrayList<>(newMetadata.size());
      for (Map.Entry<String, String> entry : newMetadata.entrySet()) {
         MetadataModel model = new MetadataModel();
         model.setId(ClsIdUtils.generateId());
         model.setEntityId(versionId);
         model.setKey(entry.getKey());
         model.setValue(entry.getValue());
         metadataModels.add(model);
      }
      return metadataModels;
   }

   @Override
   public Phase phaseFinally() {
      final URI sessionId = getEntityIdAsUri();
      Throwable error = getError();
      // There is nothing to do when there is no error, or when phaseBegin rejected the session
      // because another commit owns it.
      if (error != null && !sessionStateRejected) {
         // State and not-allowed errors are treated as retryable: a session still in
         // COMMIT_REQUESTED goes back to ACTIVE, and one that is already COMMITTED is left alone.
         // Any other error marks the session failed with the error message.
         if (error instanceof IllegalStateException || error instanceof NotAllowedInCurrentState) {
            UpdateSessionInfoImpl session = internalUpdateSessionService.getSession(sessionId);
            synchronized (session) {
               if (UpdateSessionState.COMMIT_REQUESTED.equals(session.getState())) {
                  session.setState(UpdateSessionState.ACTIVE);
               }
            }
         } else {
            logger.error("update session {} failed, updating state to error", sessionId);
            internalUpdateSessionService.fail(sessionId, error.getMessage());
         }
      }
      return super.phaseFinally();
   }

   /**
    * Guards the phases that run before the version is saved; those phases keep state in fields and
    * futures, so a restored activity cannot continue them.
    */
   private void checkPhaseResume() {
      final URI sessionId = getEntityIdAsUri();
      if (getIsRestored()) {
         // A restored activity cannot resume the phases that run before the new version is created.
         throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.update_session_commit_failed_cannot_resume, sessionId);
      }
   }


   private Phase checkPhaseResumeAtCommit(URI sessionId) {
      if (getIsRestored()) {
         // On restore, resume with phaseDoCommitComplete only if the version for this session
         // has already been created; otherwise the commit cannot be resumed.
         LibraryItemVersionModel sessionVersionModel = libraryItemVersionRepository.findOne(sessionId);
         if (sessionVersionModel != null) {
            logger.debug("Library item version already created for session {} upon activity restore, resume session commit,", sessionId);
            return PHASES.phaseDoCommitComplete();
         } else {
            throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.update_session_commit_failed_cannot_resume, sessionId);
         }
      }
      return null;
   }
}
