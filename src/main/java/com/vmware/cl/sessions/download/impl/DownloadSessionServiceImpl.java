/*
 * Keeps download sessions in an in-memory concurrent map keyed by session URI and drives their
 * lifecycle. Creation, file preparation and deletion are submitted as activities, while cancel,
 * fail, renew and expiry change session state directly. Reading session info pulls item states
 * from the transfer service, copies them into the per-file records, renews the lease when bytes
 * moved and fails the session on a transfer error. A background job deletes sessions that stayed
 * in ERROR or CANCELLED more than two minutes past their expiration date. Prepare, renew, fail and
 * cancel by URI are accepted only while a session is ACTIVE.
 */
package com.vmware.cl.sessions.download.impl;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.FileChecksumAlgorithm;
import com.vmware.cl.sessions.LeaseListener;
import com.vmware.cl.sessions.SessionLeaseService;
import com.vmware.cl.sessions.download.DownloadSessionFile;
import com.vmware.cl.sessions.download.DownloadSessionInfo;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.sessions.download.DownloadSessionState;
import com.vmware.cl.sessions.download.IllegalDownloadSessionStateException;
import com.vmware.cl.sessions.download.impl.activities.CreateSessionActivity;
import com.vmware.cl.sessions.download.impl.activities.DeleteSessionActivity;
import com.vmware.cl.sessions.download.impl.activities.PrepareFileActivity;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.transfer.TransferSessionCleaner;
import com.vmware.cl.transfer.TransferTracker;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.file.FileUtils;
import com.vmware.cl.utils.transfer.TransferUtils;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vcde.util.UriUtils;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vdcs.activation.CancelationHandler;
import com.vmware.vdcs.task.TaskService;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * This class contains the logic needed for internal download session management.
 */
@Service("downloadSessionService")
public class DownloadSessionServiceImpl implements DownloadSessionService, InternalDownloadSessionService,
      CancelationHandler, LeaseListener {
   private static final Logger logger = LoggerFactory.getLogger(DownloadSessionServiceImpl.class);
   // Cleanup period - 2 minutes
   private static final long SESSION_CLEANUP_PERIOD_MS = TimeUnit.MINUTES.toMillis(2);

   /**
    * Every guarded operation below uses this same one-element set, so each of them rejects any
    * state but ACTIVE; checkState puts the set into its exception.
    */
   private static final Set<DownloadSessionState> ACTIVE_STATE = Sets.immutableEnumSet(DownloadSessionState.ACTIVE);
   private static final Set<DownloadSessionState> CANCEL_ALLOWED_STATES = ACTIVE_STATE;
   private static final Set<DownloadSessionState> FAIL_ALLOWED_STATES = ACTIVE_STATE;
   private static final Set<DownloadSessionState> KEEP_ALIVE_ALLOWED_STATES = ACTIVE_STATE;
   private static final Set<DownloadSessionState> PREPARE_FILE_ALLOWED_STATES = ACTIVE_STATE;

   private DiagnosticsLogger diagnostics
      = DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.CLS);

   @Autowired
   @Qualifier("clTransferService")
   private TransferService transferService;
   @Autowired
   private FileRepository fileRepository;
   @Autowired
   private LibraryRepository libraryRepository;
   @Autowired
   private TransferSessionCleaner transferSessionCleaner;
   @Autowired
   private TaskService taskService;
   @Autowired
   private SessionLeaseService sessionLeaseService;
   @Autowired
   private TransferTracker transferTracker;
   @Autowired
   private SimpleActivityExecutor activityExecutor;
   @Autowired
   private BackgroundExecutorService backgroundExecutorService;
   @Autowired
   private ClsConfiguration configurationService;

   /**
    * The only registry of sessions here. It is concurrent because the cleanup job iterates it on a
    * background thread while requests insert and remove entries.
    */
   private ConcurrentMap<URI, DownloadSessionInfoImpl> sessionMap = new ConcurrentHashMap<>();

   @Override
   @PostConstruct
   public void init() {
      // Runs after injection: the first pass comes two minutes after startup, then one every two
      // minutes.
      backgroundExecutorService.scheduleAtFixedRate(new Runnable() {
         @Override
         public void run() {
            // Catching everything keeps one failing pass logged instead of letting it escape into
            // the scheduler.
            try {
               cleanupSessions();
            } catch (Exception e) {
               logger.error("error encountered while cleaning up sessions", e);
            }
         }
      }, SESSION_CLEANUP_PERIOD_MS, SESSION_CLEANUP_PERIOD_MS, TimeUnit.MILLISECONDS);
   }

   /**
    * Only ERROR and CANCELLED count as terminal; cleanup counts every other state, ACTIVE
    * included, as active.
    */
   private boolean isTerminalState(DownloadSessionState state) {
      return DownloadSessionState.ERROR == state || DownloadSessionState.CANCELLED == state;
   }

   /**
    * Removes the terminal sessions that have passed their garbage collection date.<p>
    *
    * The expiration date of a terminal session is the time when the session hit a terminal
    * state. After the session has been in that state for a while (according to {@link #SESSION_CLEANUP_PERIOD_MS}) it
    * will be garbage collected.
    */
   private void cleanupSessions() {
      int garbageCollected = 0;
      int active = 0;
      int pending = 0;
      Date now = new Date();

      for (DownloadSessionInfoImpl session : sessionMap.values()) {
         if (!isTerminalState(session.getState())) {
            active++;
         } else {
            // Example: expiration 10:00:00 gives a collection date of 10:02:00. A pass at 10:01
            // counts the session as pending, and the next pass after 10:02 deletes it, so a
            // session can wait up to about four minutes past its expiration date.
            Date expirationDate = session.getExpirationDate();
            assert expirationDate != null;
            Date garbageCollectionDate = new Date(expirationDate.getTime() + SESSION_CLEANUP_PERIOD_MS);
            if (now.after(garbageCollectionDate)) {
               logger.debug("garbage collecting download session {} (expiration date: {})", session.getId(),
                     expirationDate);
               try {
                  // get() blocks the cleanup thread until the delete activity ends, so deletions
                  // run one at a time and only successful ones are counted.
                  delete(session.getId()).get();
                  garbageCollected++;
               } catch (ExecutionException | InterruptedException e) {
                  // A missing session is not logged, since it can be removed between the map
                  // iteration and the delete.
                  if (!(e.getCause() instanceof SessionNotFoundException)) {
                     logger.error("exception while deleting download session {}", session.getId(), e);
                  }
               }
            } else {
               pending++;
            }
         }
      }

      // Metrics are emitted only for passes that deleted something.
      if (garbageCollected > 0) {
         logger.debug("garbage collected {} download sessions ({} active, {} pending garbage collection)",
               garbageCollected, active, pending);
         diagnostics.increment("sessions.download.garbage_collected", Unit.COUNT, garbageCollected);
      }
   }

   public ListenableFuture<URI> create(URI libraryItemId, String token, boolean createTask, boolean hasSecurityContext) {
      // A fresh id is generated here and handed to the activity; the returned future completes
      // with the activity's result.
      URI sessionId = ClsIdUtils.generateId();
      CreateSessionActivity activity =
            new CreateSessionActivity(libraryItemId, sessionId, createTask, hasSecurityContext);

      return activityExecutor.submit(activity);
   }

   @Override
   public DownloadSessionFile getFile(URI sessionId, String fileName) {
      // Unknown session ids raise SessionNotFoundException through getSession; unlike
      // getSessionInfo, no transfer progress is pulled first.
      return getSession(sessionId).getFile(fileName);
   }

   @Override
   public Collection<DownloadSessionFile> getFiles(URI sessionId) {
      return getSession(sessionId).getAllFiles();
   }

   @Override
   public void releaseTransferServiceSession(DownloadSessionInfoImpl session) {
      URI transferSessionId = session.getTransferSessionId();
      // Clearing the id after release makes repeated calls no-ops, which matters because both
      // cancelInternal and fail call this.
      if (transferSessionId != null) {
         transferSessionCleaner.releaseSession(transferSessionId);
         transferTracker.unregister(transferSessionId);
         session.setTransferSessionId(null);
      }
   }

   public ListenableFuture<Void> prepareFile(URI sessionId, String fileName, boolean direct, boolean calculateChecksum) {
      DownloadSessionInfoImpl session = getSession(sessionId);
      // Throws IllegalDownloadSessionStateException unless the session is ACTIVE, before any
      // lookup is done.
      checkState(PREPARE_FILE_ALLOWED_STATES, session, "prepareFile");

      // The name is resolved against the version recorded in the session, not against the item's
      // current version.
      FileModel fileModel = fileRepository.findByVersionIdAndName(session.getLibraryItemVersionId(), fileName);
      if (fileModel == null) {
         // An unknown name fails here, before any file record is added to the session.
         throw new RuntimeException("file " + fileName + " can't be found in library item "
               + session.getLibraryItemId());
      }

      DownloadSessionFileImpl sessionFile = new DownloadSessionFileImpl();
      // Starting at zero gives the first progress comparison in isMakingProgress a baseline.
      sessionFile.setBytesReceived(0L);
      LibraryEntity libraryModel = libraryRepository.findOne(session.getLibraryId());
      Long fileDownloadSize = FileUtils.getFileDownloadSize(fileModel, libraryModel);
      sessionFile.setActualSizeInBytes(fileDownloadSize);
      sessionFile.setName(fileName);
      sessionFile.setUniqueName(fileModel.getUniqueName());

      if (direct) {
         logger.debug("requesting direct storage links for file {} part of download session {}", fileModel.getName(),
               sessionId);
         assert session.hasDirectStorageAccess();
         boolean fileOnDisk = fileModel.isOnDisk();
         // A file already on disk is marked DONE and gets an already completed future with no
         // activity; otherwise it waits for PrepareFileActivity.
         sessionFile.setTransferStatus(fileOnDisk ? TransferStatus.DONE : TransferStatus.WAITING);
         // Direct downloads point straight at the file's stored href; for HTTP downloads the
         // endpoint is filled in later by updateFileTransferProgress.
         sessionFile.setDownloadEndpoint(generateTransferEndpoint(fileModel.getHref()));
         session.addFile(sessionFile);
         diagnostics.increment("sessions.download.files.direct.total", Unit.COUNTER);
         return fileOnDisk ? Futures.immediateFuture(null) : activityExecutor
               .submit(new PrepareFileActivity(sessionId, fileModel.getId(), fileName, calculateChecksum));
      } else {
         // The HTTP path always submits a prepare activity, whatever the file's disk state.
         sessionFile.setTransferStatus(TransferStatus.WAITING);
         session.addFile(sessionFile);
         diagnostics.increment("sessions.download.files.http.total", Unit.COUNTER);
         return activityExecutor
               .submit(new PrepareFileActivity(sessionId, fileModel.getId(), fileName, calculateChecksum));
      }
   }

   /**
    * Calculates the file direct location
    */
   private TransferEndpoint generateTransferEndpoint(URI uri) {
      assert uri != null;

      // Wraps the URI as-is, with no other endpoint fields set.
      TransferEndpoint endpoint = new TransferEndpoint();
      endpoint.setUri(uri);

      return endpoint;
   }

   private boolean hasTransferSession(DownloadSessionInfoImpl session) {
      return session.getTransferSessionId() != null;
   }

   public void updateFileTransferProgress(DownloadSessionInfoImpl session, List<TransferItemState> itemsState) {
      Map<String, DownloadSessionFileImpl> fileMap = session.getFiles();

      boolean isMakingProgress = false;
      for (TransferItemState item : itemsState) {
         // Items are matched to session files by name; items without a record yet are skipped and
         // picked up on a later refresh.
         DownloadSessionFileImpl file = fileMap.get(item.getName());
         if (file == null) {
            // The file may not be available yet
            logger.debug("file {} is not available yet in session {}", item.getName(), session.getId());
            continue;
         }

         // We need to synchronize on the download session file
         synchronized (file) {
            assert item.getTargets().size() == 1;

            // Only the first target is read; the assert expects exactly one.
            TransferEndpointState targetState = item.getTargets().get(0);

            // We just need to determine if the client is consuming the data. The transfer service takes care of
            // producing the stream
            if (!isMakingProgress) {
               // This must run before setBytesReceived overwrites the stored count. Example:
               // stored 500, target reports 800, so there is progress; a report of 500 means none.
               isMakingProgress = isMakingProgress(targetState, file);
            }

            file.setBytesReceived(targetState.getBytesTransferred());
            Long targetSize = targetState.getSizeInBytes();
            // A null size keeps the size computed in prepareFile.
            if (targetSize != null) {
               file.setActualSizeInBytes(targetSize);
            }
            // Status and error come from the source side, while byte counts and size come from the
            // target.
            file.setTransferStatus(item.getSource().getStatus());
            file.setTransferError(item.getSource().getError());

            if (!TransferStatus.ERROR.equals(item.getSource().getStatus()) && !TransferStatus.ERROR
                  .equals(targetState.getStatus())) {

               // The first reported checksum is kept; later values are ignored.
               if (item.getChecksum() != null && file.getActualFileChecksum() == null) {
                  FileChecksum checksum = new FileChecksum();
                  checksum.setChecksum(item.getChecksum());
                  checksum.setChecksumAlgorithm(FileChecksumAlgorithm.fromAlgorithmName(item.getChecksumAlgorithm()));
                  file.setActualFileChecksum(checksum);
               }

               // Need to make sure that we have a single transfer endpoint for the next step - the direct storage links
               if (file.getDownloadEndpoint() == null && item.getTransferUri() != null) {
                  TransferEndpoint downloadEndpoint = new TransferEndpoint();
                  URI encodedUri = UriUtils.resolveSiblingUriPath(item.getTransferUri(), file.getName());
                  downloadEndpoint.setUri(encodedUri);
                  file.setDownloadEndpoint(downloadEndpoint);
               }

            } else {
               logger.error("File {} part of download session {} (transfer session {}) was not properly received by "
                           + "the target. Failing the download session. Source state: {}. Target state: {}.",
                     file.getName(), session.getId(), session.getTransferSessionId(), item.getSource(), targetState);

               try {
                  // The message uses the target's error when the target is in ERROR, otherwise the
                  // source's error.
                  fail(session.getId(),
                        MessageKeys.error_while_transferring_from.getLocalizable(file.getName(), targetState.getUri(),
                              TransferStatus.ERROR.equals(targetState.getStatus()) ?
                                    TransferUtils.getTransferErrorMessage(targetState.getError()) :
                                    TransferUtils.getTransferErrorMessage(item.getSource().getError()))
                              .getDefaultMessage());
               } catch (IllegalStateException e) {
                  // concurrent change under way
                  logger.debug("ignoring concurrent change to session {}, error {}", session.getId(), e.getMessage());
               }
               // Returning stops processing the remaining items and skips lease renewal for this
               // update.
               return;
            }
         }
      }

      // The lease is renewed only when bytes moved, so a client that stops reading lets the
      // session expire.
      if (isMakingProgress) {
         renewLease(session);
         if (logger.isDebugEnabled()) {
            logger.debug("served content for download session {} (transfer session {}): {}", session.getId(),
                  session.getTransferSessionId(), TransferUtils.getTransferStats(itemsState));
         }
      }
   }

   private boolean isMakingProgress(TransferEndpointState endpointState, DownloadSessionFileImpl file) {
      long oldBytesReceived = file.getBytesReceived();
      // Any change counts as progress, including a lower count.
      return (endpointState.getBytesTransferred() != oldBytesReceived);
   }

   @Override
   public DownloadSessionInfo getSessionInfo(URI sessionId) {
      DownloadSessionInfoImpl session = sessionMap.get(sessionId);
      if (session == null) {
         throw new SessionNotFoundException();
      }

      // Reading session info is what pulls transfer state into the session. A NotFound from the
      // transfer service leaves the last known values, and the live session object is returned.
      if (hasTransferSession(session)) {

         try {
            updateFileTransferProgress(session,
                  transferService.getItemStates(session.getTransferSessionId().toString()));
         } catch (NotFound e) {
            //no issue if transfer session not found
         }
      }

      return session;
   }

   @Override
   public DownloadSessionInfoImpl getSession(URI sessionId) {
      // Plain lookup with no progress refresh; unknown ids raise SessionNotFoundException.
      DownloadSessionInfoImpl session = sessionMap.get(sessionId);
      if (session == null) {
         throw new SessionNotFoundException();
      }

      return session;
   }

   @Override
   public void insertSession(URI sessionId, DownloadSessionInfoImpl session) {
      sessionMap.put(sessionId, session);
   }

   @Override
   public void removeSession(URI sessionId) {
      sessionMap.remove(sessionId);
   }

   @Override
   public int getSessionCount() {
      return sessionMap.size();
   }

   /**
    * List all sessions that match the selection criteria
    */
   @Override
   public List<URI> listSessions(URI libraryItemId, String userId) {
      List<URI> downloadSessions = new ArrayList<>();
      for (DownloadSessionInfoImpl session : sessionMap.values()) {
         URI sessionLibItemId = session.getLibraryItemId();
         String sessionUserId = session.getUserId();
         if ((libraryItemId == null || libraryItemId.equals(sessionLibItemId)) &&
               (userId == null || userId.equals(sessionUserId))) {
            downloadSessions.add(session.getId());
         }
      }
      return downloadSessions;
   }

   private void updateTaskProgress(DownloadSessionInfoImpl session, boolean sync) {
      // Sessions without a task are skipped. When sync is set, the update is awaited, but a
      // failure is only logged so progress reporting never fails the session.
      if (session.isTaskEnabled()) {
         int clientProgress = session.getClientProgress();
         ListenableFuture<Void> future = taskService.setProgress(getTaskId(session.getId()), clientProgress);

         if (sync) {
            try {
               Futures.getUnchecked(future);
            } catch (Exception e) {
               // We don't want to fail the download session only because of progress
               logger.warn("ignoring task progress update failure for session {}", session.getId());
            }
         }
      }
   }

   @Override
   public void renew(URI sessionId, int progress) {
      DownloadSessionInfoImpl session = getSession(sessionId);
      checkState(KEEP_ALIVE_ALLOWED_STATES, session, "keepAlive");
      int oldProgress = session.getClientProgress();
      // Progress only moves forward. Example: 40 then 30 keeps 40 with no task update, but the
      // lease is still extended.
      if (progress > oldProgress) {
         session.setClientProgress(progress);
         updateTaskProgress(session, true);
      }
      extendLease(session);
   }

   public void renewLease(DownloadSessionInfoImpl session) {
      // This uses the same lock fail takes while setting ERROR, so once that write is done no
      // lease extension can follow it.
      synchronized (session) {
         if (session.getState() == DownloadSessionState.ACTIVE) {
            extendLease(session);
         } else {
            logger.debug("tried to extend the lease of session {} which is in {} state", session.getId(),
                  session.getState());
         }
      }
   }

   private void extendLease(DownloadSessionInfoImpl session) {
      extendLease(session, getExpirationDurationMs());
   }

   /**
    * Sets the expiry to now plus the duration rather than adding to the old expiry. Example:
    * 300000 ms at 12:00:00 gives 12:05:00.
    */
   private void extendLease(DownloadSessionInfoImpl session, long durationMs) {
      Date now = new Date();
      Date expirationDate = new Date(now.getTime() + durationMs);
      session.setExpirationDate(expirationDate);
      logger.debug("Session {} has been extended to {}", session.getId(), expirationDate.toString());
   }

   private void cancelInternal(DownloadSessionInfoImpl session) {
      // The lease is unregistered and the state written without the session lock, and the
      // expiration date is left unchanged, so garbage collection counts from the last lease
      // expiry.
      sessionLeaseService.unregister(session.getId());
      session.setState(DownloadSessionState.CANCELLED);
      diagnostics.increment("sessions.download.canceled", Unit.COUNTER);
      releaseTransferServiceSession(session);
   }

   private long getExpirationDurationMs() {
      return configurationService.getLong(ConfigKey.DOWNLOAD_SESSION_EXPIRATION_MS);
   }

   private long getExpirationDurationSec() {
      // Integer division truncates, e.g. 90500 ms gives 90 s; the value is used only for logging.
      return getExpirationDurationMs() / 1000;
   }

   @Override
   public boolean isExpired(URI sessionId) {
      Date expirationDate = getSession(sessionId).getExpirationDate();
      assert expirationDate != null;
      // Strictly after, so an expiry equal to the current millisecond is not yet expired.
      return (new Date()).after(expirationDate);
   }

   @Override
   public void onExpired(URI sessionId) {
      // Goes through fail, so the ACTIVE check applies: expiry of a session already cancelled or
      // failed throws from fail.
      diagnostics.increment("sessions.download.expired", Unit.COUNTER);
      logger.debug("Download session {} has expired after {} seconds", sessionId,
            Long.toString(getExpirationDurationSec()));
      fail(sessionId, "Unable to download files from the library item."
            + "The source or destination may be slow or not responding.");
   }

   @Override
   public void cancel(URI sessionId) {
      DownloadSessionInfoImpl session = getSession(sessionId);
      checkState(CANCEL_ALLOWED_STATES, session, "cancel");
      logger.debug("cancelling download session {}", sessionId);
      // The session becomes CANCELLED before the task is cancelled. getUnchecked blocks, and a
      // task failure propagates after the state has already changed.
      cancelInternal(session);

      if (session.isTaskEnabled()) {
         Futures.getUnchecked(taskService.cancelTask(getTaskId(sessionId)));
      }
   }

   public void fail(URI sessionId, String message) {
      DownloadSessionInfoImpl session = getSession(sessionId);
      checkState(FAIL_ALLOWED_STATES, session, "fail");
      diagnostics.increment("sessions.download.failed_or_expired", Unit.COUNTER);
      logger.debug("failing download session {} with error message {}", sessionId, message);
      // The lease is dropped before the state change. State and message are written together under
      // the session lock, the same lock renewLease checks.
      sessionLeaseService.unregister(session.getId());
      synchronized (session) {
         session.setState(DownloadSessionState.ERROR);
         session.setErrorMessage(message);
      }

      try {
         if (session.isTaskEnabled()) {
            Futures.getUnchecked(taskService.failTask(getTaskId(sessionId), ExceptionConverter
                  .convertVApiErrorToException(VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class,
                        MessageKeys.download_session_failed, session.getLibraryItemId(), message))));
         }
      } finally {
         // The finally block releases the transfer session even when failing the task throws.
         releaseTransferServiceSession(session);
      }
   }

   @Override
   public void failFilePrepare(URI sessionId, String fileName, String reason) {
      DownloadSessionInfoImpl session = getSession(sessionId);
      DownloadSessionFileImpl file = (DownloadSessionFileImpl) session.getFiles().get(fileName);
      if (file == null) {
         logger.warn("Cannot find file {} in download session {}, ignore attempt to update file status due to failed"
               + " file prepare.", fileName, sessionId);
         return;
      }
      logger.debug("download session {} file {} preparation failed: {}", sessionId, fileName, reason);
      file.setTransferStatus(TransferStatus.ERROR);

      TransferError error = new TransferError();
      error.setKind(TransferError.Kind.OTHER);
      error.setMessage(reason);
      file.setTransferError(error);
   }

   public ListenableFuture<Void> delete(URI sessionId) {
      // Runs asynchronously; cleanupSessions waits on this future to count the deletion.
      DeleteSessionActivity activity = new DeleteSessionActivity(sessionId);
      return activityExecutor.submit(activity);
   }

   @Override
   public void cancel(String id) {
      // Entry point for external cancel requests. Unlike cancel(URI), it skips the state check and
      // does not cancel the task. URI.create throws IllegalArgumentException for a malformed id.
      assert id != null;
      logger.info("received cancel request for download session id {} from vpxd", id);
      URI sessionId = URI.create(id);
      DownloadSessionInfoImpl session = getSession(sessionId);
      cancelInternal(session);
   }

   private String getTaskId(URI sessionId) {
      // Task ids are the session URI's string form; progress, cancel and fail all derive them
      // here.
      return sessionId.toString();
   }

   /**
    * Returns the current state on success; the callers here ignore it.
    */
   private DownloadSessionState checkState(Set<DownloadSessionState> validStates, DownloadSessionInfo session,
         String operation) {
      DownloadSessionState currentState = session.getState();
      if (!validStates.contains(currentState)) {
         throw new IllegalDownloadSessionStateException(operation, validStates, currentState,
               session.getErrorMessage());
      }
      return currentState;
   }
}
