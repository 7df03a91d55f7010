/*
 * Checks that an update session's uploads have finished and then runs the item type's adapter over
 * the resulting file set, as a chain of asynchronous phases. The first phase requests the transfer
 * item states as a future. The validation phase re-polls every five seconds until each file is
 * done on both source and target, or stops with an error. It then builds the item version's full
 * file list and hands the files the adapter asks for to the type adapter service as a second
 * future. The last phase maps adapter failures to API errors and reruns the adapter phase after IO
 * errors. Phases pass data through futures registered under string keys, through phase arguments
 * and through the retry counter field.
 */
package com.vmware.cl.sessions.update.impl.activities;

import com.vmware.cl.activities.sessions.converters.ChecksumInfoConverter;
import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.sessions.update.impl.UpdateSessionInfoImpl;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.ChecksumUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.utils.file.FileUtils;
import com.vmware.cl.utils.sessions.UpdateSessionUtils;
import com.vmware.content.library.item.FileTypes;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.common.services.exceptions.CertificateValidationException;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Finishes with an AdapterResult: the adapter's own result, EMPTY_RESULT when there is no adapter
 * or no file is requested, or an error or exception.
 */
public class ValidateTransferActivity extends SimpleActivity<AdapterResult> {
   /**
    * Every phase transition in this class calls a phase method on this object to get the Phase to
    * return, rather than calling the method directly.
    */
   private static final ValidateTransferActivity PHASES = Phases
         .of(ValidateTransferActivity.class);
   private static final Logger logger = LoggerFactory
         .getLogger(ValidateTransferActivity.class);
   /**
    * Wait between polls while a file is done at the source but its target transfer is not yet
    * DONE.
    */
   private static final long TRANSFER_TARGET_CHECK_DELAY_MS = TimeUnit.SECONDS
         .toMillis(5);

   /**
    * Keys shared by registerFuture and the future lookup in the following phase; the writer and
    * the reader must use the same string.
    */
   private static final String TYPE_ADAPTER_PROCESS_FILES_FUTURE = "type_adapter_process_files_future";
   private static final String GET_ITEM_STATES_FUTURE = "get-item-states-future";

   /**
    * After IO errors the adapter runs again at most this many times, 10 seconds apart, so seven
    * runs in all and about 60 seconds of added delay before giving up.
    */
   private static final int MAX_RETRY_COUNT = 6;
   private static final long RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(10);

   @Autowired
   private TypeAdapterManager typeAdapterManager;
   @Autowired
   private TypeAdapterService typeAdapterService;
   @Autowired
   private LibraryRepository libRepo;
   @Autowired
   private LibraryItemRepository libraryItemRepository;
   @Autowired
   private FileRepository fileRepo;
   @Autowired
   private UpdateSessionService updateSessionService;
   @Autowired
   private ChecksumInfoConverter checksumInfoConverter;
   @Autowired
   private FeatureManager featureManager;

   // Number of type adapter retries done after IO errors
   private int retryCount;

   public ValidateTransferActivity() {
   }

   public ValidateTransferActivity(URI handle, URI sessionId) {
      super(handle, sessionId);
   }

   @Override
   public Phase phaseBegin() {
      // The entity id is used as the update session id throughout.
      return callPhaseRequestItemStates(getEntityIdAsUri());
   }

   /**
    * Also reused for re-polling, so each poll registers a fresh states future that replaces the
    * one the previous poll read.
    */
   private Phase callPhaseRequestItemStates(URI sessionId) {
      Future<List<TransferItemState>> itemStatesCallback = updateSessionService
            .getSessionItemStates(sessionId);
      registerFuture(GET_ITEM_STATES_FUTURE, itemStatesCallback);
      return PHASES.phaseValidateResults(sessionId);
   }

   public Phase phaseValidateResults(URI sessionId) {
      // Session info is rebuilt from these fresh states instead of being fetched synchronously.
      List<TransferItemState> itemStates = getUncheckedFutureResult(GET_ITEM_STATES_FUTURE);
      UpdateSessionInfo sessionInfo = getUpdateSessionInfo(itemStates, sessionId);
      assert (sessionInfo.isContentChanging());

      // Each file is checked in turn, and the first failing check ends this phase. Source not DONE
      // throws at once. Target ERROR finishes with an error. Any other target status re-polls and
      // restarts the whole loop. An empty update set falls straight through to the adapter phase.
      for (String sessionFilename : sessionInfo.getUpdateFileSet()) {
         UpdateSessionFile sessionFile = sessionInfo.getUpdateFile(sessionFilename);
         TransferStatus transferStatus = sessionFile.getTransferStatus();
         if (transferStatus != TransferStatus.DONE) {
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                  MessageKeys.update_session_file_not_received, sessionFile.getName(),
                  transferStatus);
         }
         TransferStatus targetTransferStatus = sessionFile.getTargetTransferStatus();
         if (TransferStatus.ERROR.equals(targetTransferStatus)) {
            logger.error("Session file {} failed on target {}: {}", sessionFile.getName(),
                  sessionFile.getTargetEndpoint().getUri(),
                  UpdateSessionUtils.getAllTargetErrorMessages(sessionFile));
            // Unlike the source check above, this failure finishes the activity with the error
            // instead of throwing it out of the phase.
            return finish(VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                  MessageKeys.update_session_file_transfer_error, sessionFile.getName(),
                  sessionFile.getTargetEndpoint().getUri().toString(),
                  UpdateSessionUtils.getAllTargetErrorMessages(sessionFile)));
         }
         if (!TransferStatus.DONE.equals(targetTransferStatus)) {
            logger.debug(
                  "Session file {} source transfer is done, but target is not done yet, status: {}",
                  sessionFile.getName(), targetTransferStatus);
            return callPhaseRequestItemStates(sessionInfo.getId())
                  .delayInMs(TRANSFER_TARGET_CHECK_DELAY_MS);
         }
      }
      // At this point all the files have been transferred,
      // now run them through the type adapter
      return PHASES.phaseRunTypeAdapter(itemStates);
   }

   public Phase phaseRunTypeAdapter(List<TransferItemState> itemStates) {
      URI sessionId = getEntityIdAsUri();
      UpdateSessionInfo sessionInfo = getUpdateSessionInfo(itemStates, sessionId);

      String itemType = sessionInfo.getItemType();
      // With no adapter registered for the item type, nothing is read and the session validates
      // with an empty result.
      TypeAdapter adapter = typeAdapterManager.lookup(itemType);
      if (adapter == null) {
         logger.debug("no type adapter registered for type {}", itemType);
         return finish(AdapterResult.EMPTY_RESULT);
      }

      // Built before asking for required files, because the adapter chooses from every file of the
      // version, not only the uploaded ones.
      Map<String, FileTypes.Info> fileMap = createFullFileInfoMap(itemStates);

      Map<String, String> optionalFileInfoMap = Collections.emptyMap();

      // Optional files are only read when OVA support is enabled
      if (this.featureManager.isEnabled(Feature.OVA_SUPPORT)) {
         optionalFileInfoMap = FileUtils.getOptionalFilesContent(adapter, itemStates);
      }

      // The adapter sees file names only; sizes and checksums go along with the files in the
      // processing call below.
      Set<String> requiredFiles = adapter.getRequiredFiles(fileMap.keySet());

      if (requiredFiles.isEmpty()) {
         logger.debug(
               "type adapter for type {} didn't request any files (total files uploaded: {})",
               itemType, sessionInfo.getUpdateFileSet().size());
         return finish(AdapterResult.EMPTY_RESULT);
      }

      // Renew the session lease before starting the type adapter run
      updateSessionService.renewLease(sessionId);

      logger.debug("retrieving files {} for type adapter", requiredFiles);

      // Relies on the service returning its own UpdateSessionInfoImpl; any other implementation
      // fails this cast.
      Future<AdapterResult> future = typeAdapterService.processFiles((UpdateSessionInfoImpl) sessionInfo,
            requiredFiles, new ArrayList<FileTypes.Info>(fileMap.values()),
            optionalFileInfoMap);

      registerFuture(TYPE_ADAPTER_PROCESS_FILES_FUTURE, future);

      // requiredFiles is passed along only so the result phase can name the files in its log
      // messages.
      return PHASES.phaseRunTypeAdapterResult(itemStates, requiredFiles);
   }

   /**
    * If the item states are null, the session info is fetched synchronously, else the session
    * info is built from the given item states.
    */
   private UpdateSessionInfo getUpdateSessionInfo(List<TransferItemState> itemStates,
         URI sessionId) {
      UpdateSessionInfo sessionInfo;
      if (itemStates != null) {
         sessionInfo = this.updateSessionService.getSessionInfo(sessionId, itemStates);
      } else {
         sessionInfo = this.updateSessionService.getSessionInfoSynchronous(sessionId);
      }
      return sessionInfo;
   }

   /**
    * Reads the adapter future and turns each kind of failure into an outcome; causes not listed
    * below finish the activity unchanged.
    */
   public Phase phaseRunTypeAdapterResult(List<TransferItemState> itemStates,
         Set<String> requiredFiles) {
      URI sessionId = getEntityIdAsUri();
      UpdateSessionInfo sessionInfo = getUpdateSessionInfo(itemStates, sessionId);
      URI libraryId = sessionInfo.getLibraryId();

      try {
         // A failure inside the adapter arrives wrapped in ExecutionException, so its cause is
         // unwrapped before being matched by type.
         AdapterResult adapterResult = (AdapterResult) getFutureResult(TYPE_ADAPTER_PROCESS_FILES_FUTURE);
         assert (adapterResult != null);
         return finish(adapterResult);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         if (cause instanceof IOException) {
            logger.error("IO exception while running type adapter against one of the files in {}",
                  requiredFiles, cause);
            // retryCount is a field, so the count carries over between runs of this phase.
            // Example: failures one to six each go back to phaseRunTypeAdapter, which rebuilds the
            // file map and registers a new future. The seventh failure finishes with the IO
            // exception.
            if (retryCount < MAX_RETRY_COUNT) {
               retryCount++;
               logger.debug("Retrying validation for update session {}. Retry count: {}/{}.",
                     sessionId, retryCount, MAX_RETRY_COUNT);
               return PHASES.phaseRunTypeAdapter(itemStates).delayInMs(RETRY_DELAY_MS);
            } else {
               logger.debug("Exceeded the max retry count of {}.", MAX_RETRY_COUNT);
               return finish(cause);
            }
         } else if (cause instanceof InterruptedException) {
            logger.error("thread was interrupted while trying to read files {}", requiredFiles);
            return finish(cause);
         } else if (cause instanceof ItemBackingNotFoundException) {
            // Names are looked up only to fill the error message; the ids are included too.
            String libraryName = libRepo.findNameById(sessionInfo.getLibraryId());
            String libraryItemName = libraryItemRepository.findNameById(sessionInfo
                  .getLibraryItemId());
            final NotAllowedInCurrentState error = VapiErrorBuilder.build(
                  NotAllowedInCurrentState.class,
                  MessageKeys.invalid_library_item_backing_does_not_exist, libraryItemName,
                  sessionInfo.getLibraryItemId(), libraryName, sessionInfo.getLibraryId());

            logger.error(error.getMessage(), cause);
            return finish(error);
         } else if (cause instanceof LibraryBackingNotFoundException) {
            String libraryName = libRepo.findNameById(sessionInfo.getLibraryId());
            final NotAllowedInCurrentState error = VapiErrorBuilder.build(
                  NotAllowedInCurrentState.class,
                  MessageKeys.invalid_library_backing_does_not_exist, libraryName,
                  sessionInfo.getLibraryId());
            logger.error(error.getMessage(), cause);
            return finish(error);
         } else if (cause instanceof StorageBackingNotFoundException) {
            logger.error(
                  "Cannot validate files for session {} because storage backing"
                        + "of the library {} cannot be found.", sessionId, libraryId);
            // getStorageUri can itself throw NotFound if the library record is gone, which
            // replaces this error.
            return finish(VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                  MessageKeys.invalid_storage_backing_does_not_exist, getStorageUri(libraryId),
                  libraryId));
         } else if (cause instanceof CertificateValidationException) {
            CertificateValidationException ex = (CertificateValidationException) cause;
            logger.error("Certificate validation failed for session {}, cause: {}", sessionId,
                  cause);
            // The error carries only the certificate validation result as text; the session id
            // appears only in the log.
            return finish(VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.certificate_validation_error, ex.getCertValidationResult()
                        .toString()));
         } else {
            return finish(cause);
         }
      }
   }

   /**
    * The steps run in this order so that session files win. Example: the version holds a and b,
    * the session deletes b and uploads a and c. The map ends with a, using the session's data, and
    * c.
    */
   private Map<String, FileTypes.Info> createFullFileInfoMap(List<TransferItemState> itemStates) {
      Map<String, FileTypes.Info> fileInfoMap = new HashMap<String, FileTypes.Info>();
      URI sessionId = getEntityIdAsUri();
      UpdateSessionInfo sessionInfo = getUpdateSessionInfo(itemStates, sessionId);

      URI versionId = sessionInfo.getLibraryItemVersionId();
      // Stored files of the version the session updates, with the size and checksum recorded for
      // them.
      List<FileModel> fileModels = fileRepo.findByLibraryItemVersionId(versionId);
      for (FileModel fileModel : fileModels) {
         FileTypes.Info info = new FileTypes.Info();
         info.setName(fileModel.getName());
         info.setSize(fileModel.getSize());
         info.setChecksumInfo(ChecksumUtils.getChecksumInfo(fileModel.getChecksum()));
         fileInfoMap.put(fileModel.getName(), info);
      }

      // Remove files if they are marked for deletion in the current update session
      for (String fileName : sessionInfo.getDeleteFileSet()) {
         fileInfoMap.remove(fileName);
      }

      // Add files for current update session to the map
      Map<String, UpdateSessionFile> sessionFiles = sessionInfo.getExtendedFileMap();
      for (Map.Entry<String, UpdateSessionFile> entry : sessionFiles.entrySet()) {
         FileTypes.Info fileInfo = createFileInfo(entry.getValue());
         fileInfoMap.put(entry.getKey(), fileInfo);
      }

      return fileInfoMap;
   }

   /**
    * Describes an uploaded file with its expected checksum and, as its size, the bytes actually
    * received.
    */
   private FileTypes.Info createFileInfo(UpdateSessionFile sessionFile) {
      FileTypes.Info fileInfo = new FileTypes.Info();
      fileInfo.setName(sessionFile.getName());
      FileChecksum checksum = sessionFile.getExpectedFileChecksum();
      fileInfo.setChecksumInfo(checksumInfoConverter.convert(checksum));
      fileInfo.setSize(sessionFile.getBytesReceived());
      return fileInfo;
   }

   /**
    * Expects the library to have exactly one storage; the URI of the first one the iterator yields
    * is returned.
    */
   private URI getStorageUri(URI libraryId) {
      LibraryEntity libModel = libRepo.findOne(libraryId);
      if (libModel == null) {
         logger.error("unable to find record for library {}", libraryId);
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_not_found,
               libraryId.toString());
      }
      Set<StorageModel> storages = libModel.getStorages();
      assert (storages != null && storages.size() == 1);
      URI storageUri = storages.iterator().next().getStorageUri();
      return storageUri;
   }

}
