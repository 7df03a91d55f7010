/*
 * Keeps the update sessions of library items in memory, keyed by session id, and moves them
 * through their life cycle. Creation, commit, transfer validation and preview building are
 * submitted as activities to an executor. File additions, progress polling, keep-alive, cancel,
 * fail and delete act directly on the session objects. Files of content-changing sessions become
 * items of a transfer session, and each poll of item states copies progress into the session's
 * files, persists finished or failed states and renews the lease while bytes move. Terminal
 * sessions release their item lock, lease, transfer session and staged files, and a timer later
 * removes them.
 */
package com.vmware.cl.sessions.update.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.exception.ItemBackingNotFoundException;
import com.vmware.cl.exception.LibraryBackingNotFoundException;
import com.vmware.cl.exception.StorageBackingNotFoundException;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.impl.VapiUtils;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.UpdateSessionFileEntity;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.UpdateSessionFileRepository;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.FileChecksumAlgorithm;
import com.vmware.cl.sessions.LeaseListener;
import com.vmware.cl.sessions.SessionLeaseService;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.FileVersionSpec;
import com.vmware.cl.sessions.update.IllegalUpdateSessionStateException;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.cl.sessions.update.ManageableFile;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.sessions.update.UpdateSessionState;
import com.vmware.cl.sessions.update.impl.activities.CommitSessionActivity;
import com.vmware.cl.sessions.update.impl.activities.CreateSessionActivity;
import com.vmware.cl.sessions.update.impl.activities.UpdatePreviewInfoActivity;
import com.vmware.cl.sessions.update.impl.activities.ValidateTransferActivity;
import com.vmware.cl.storage.StorageService;
import com.vmware.cl.transfer.TransferSessionCleaner;
import com.vmware.cl.transfer.TransferTracker;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.GlobalConfigPropertiesUtils;
import com.vmware.cl.utils.LibraryUtils;
import com.vmware.cl.utils.transfer.TransferUtils;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.PreviewWarningInfo;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.content.library.item.updatesession.WarningType;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.ResourceInaccessible;
import com.vmware.vcde.common.services.manifest.Manifest;
import com.vmware.vcde.concurrent.BackgroundExecutorService;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.ExceptionConverter;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring bean named "updateSessionService"; besides the session service interfaces it receives
 * lease callbacks (isExpired, onExpired) and cancellation events keyed by a string id
 * (cancel(String)).
 */
@Service("updateSessionService")
public class UpdateSessionServiceImpl implements UpdateSessionService, InternalUpdateSessionService, CancelationHandler,
		LeaseListener {
	private static final Logger logger = LoggerFactory.getLogger(UpdateSessionServiceImpl.class);
	/**
	 * 10 minutes = 600,000 ms, used both as the period of the cleanup timer and as the grace time
	 * a terminal session stays in the map after its expiration date.
	 */
	private static final long SESSION_CLEANUP_PERIOD_MS = TimeUnit.MINUTES.toMillis(10); // every 10 minutes
	/**
	 * Version given to every file that replaceFiles adds; the other add paths take the version
	 * from the caller.
	 */
	private static final long INITIAL_FILE_VERSION = 1;

	// Allowed session states for various services methods
	private static final Set<UpdateSessionState> CANCEL_ALLOWED_STATES = Sets
			.immutableEnumSet(UpdateSessionState.ACTIVE);
	/**
	 * Unlike cancel, fail also accepts COMMIT_REQUESTED, so a transfer error or backing problem
	 * seen while a commit is pending can still move the session to ERROR.
	 */
	private static final Set<UpdateSessionState> FAIL_ALLOWED_STATES = Sets
			.immutableEnumSet(UpdateSessionState.ACTIVE, UpdateSessionState.COMMIT_REQUESTED);
	/**
	 * Exactly the three states isTerminalState accepts, so the cleanup timer only calls delete on
	 * sessions that pass this check.
	 */
	private static final Set<UpdateSessionState> DELETE_ALLOWED_STATES = Sets
			.immutableEnumSet(UpdateSessionState.CANCELLED, UpdateSessionState.COMMITTED, UpdateSessionState.ERROR);
	private static final Set<UpdateSessionState> REMOVE_FILE_ALLOWED_STATES = Sets
			.immutableEnumSet(UpdateSessionState.ACTIVE);
	private static final Set<UpdateSessionState> ADD_FILE_ALLOWED_STATES = Sets
			.immutableEnumSet(UpdateSessionState.ACTIVE);
	private static final Set<UpdateSessionState> KEEP_ALIVE_ALLOWED_STATES = Sets
			.immutableEnumSet(UpdateSessionState.ACTIVE);
	private static final Set<UpdateSessionState> UPDATE_ALLOWED_STATES = Sets
			.immutableEnumSet(UpdateSessionState.ACTIVE);

	/**
	 * Receives the session counters and samples (garbage collected, files added, cancelled, failed
	 * or expired, deleted, active count).
	 */
	private final DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance()
			.getLogger(ComponentType.CLS);

	@Autowired
	@Qualifier("clTransferService")
	private TransferService transferService;
	@Autowired
	private StorageService storageService;
	@Autowired
	private TransferTracker transferTracker;
	@Autowired
	private LibraryRepository libRepo;
	@Autowired
	private LibraryItemRepository libraryItemRepository;
	@Autowired
	private UpdateSessionFileRepository updateSessionFileRepo;
	@Autowired
	private TaskService taskService;
	@Autowired
	private SessionLeaseService sessionLeaseService;
	@Autowired
	private TransferSessionCleaner transferSessionCleaner;
	@Autowired
	private SimpleActivityExecutor activityExecutor;
	@Autowired
	private ClsConfiguration configurationService;
	@Autowired
	private GlobalConfigPropertiesUtils globalConfig;
	@Autowired
	private BackgroundExecutorService backgroundExecutorService;
	@Autowired
	private FeatureManager featureManager;

	/**
	 * Ids of library items that are locked by a session; every read and write goes through
	 * synchronized(currentSessionItems), and presence of an id means the item is locked.
	 */
	private final Set<URI> currentSessionItems = new HashSet<>();
	/**
	 * The only registry of live sessions; getSession reads it, insertSession and removeSession
	 * write it, and delete removes terminal sessions from it, so a session missing here makes
	 * every per-session call throw SessionNotFoundException.
	 */
	private final ConcurrentMap<URI, UpdateSessionInfoImpl> sessionMap = new ConcurrentHashMap<>();

	@PostConstruct
	@Override
	public void init() {
		// run cleanupSessions on a fixed schedule
		backgroundExecutorService.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					cleanupSessions();
				} catch (Exception e) {
					logger.error("error encountered while cleaning up sessions", e);
				}
			}
		}, SESSION_CLEANUP_PERIOD_MS, SESSION_CLEANUP_PERIOD_MS, TimeUnit.MILLISECONDS);
	}

	/**
	 * ERROR, CANCELLED and COMMITTED end a session; anything else counts as active for cleanup and
	 * is never garbage collected by the timer.
	 */
	private boolean isTerminalState(UpdateSessionState state) {
		if ((UpdateSessionState.ERROR == state) || (UpdateSessionState.CANCELLED == state) || (UpdateSessionState.COMMITTED == state)) {
			return true;
		}
		return false;
	}

	/**
	 * Sweeps the map for terminal sessions whose expiration date plus the cleanup period has
	 * passed and deletes them; the ConcurrentHashMap view tolerates removals while iterating.
	 * Example: a session that expired at 12:00 becomes collectable after 12:10, and with a sweep
	 * every 10 minutes it is removed on the first run after that, at most about 20 minutes after
	 * expiry.
	 */
	private void cleanupSessions() {
		int garbageCollected = 0;
		int active = 0;
		int pending = 0;

		Date now = new Date();
		for (UpdateSessionInfoImpl session : sessionMap.values()) {
			if (!isTerminalState(session.getState())) {
				active++;
				continue;
			}

			Date expirationDate = session.getExpirationDate();
			// Terminal sessions are expected to carry an expiration date; a null here would make
			// the Date arithmetic below throw NullPointerException.
			assert expirationDate != null;
			Date garbageCollectionDate = new Date(expirationDate.getTime() + SESSION_CLEANUP_PERIOD_MS);
			if (now.after(garbageCollectionDate)) {
				logger.debug("garbage collecting update session {} (expiration date: {})",
						session.getId(), expirationDate);
				try {
					// SessionNotFoundException means another thread removed the session between
					// the iteration and this call; any other failure is logged so the remaining
					// sessions are still swept.
					delete(session.getId());
					garbageCollected++;
				} catch (SessionNotFoundException e) {
					// the session has already been removed
				} catch (Exception e) {
					logger.error("exception while deleting update session {}", session.getId(), e);
				}
			} else {
				pending++;
			}
		}

		// Nothing is logged or counted on sweeps that removed no session.
		if (garbageCollected > 0) {
			logger.debug("garbage collected {} update sessions ({} active, {} pending garbage collection)",
					garbageCollected, active, pending);
			diagnostics.increment("sessions.update.garbage_collected", Unit.COUNTER, garbageCollected);
		}
	}

	@Override
	public boolean tryLockLibraryItem(URI libraryItemId) {
		boolean isLockAcquired;
		synchronized (currentSessionItems) {
			if (currentSessionItems.contains(libraryItemId)) {
				logger.debug("Failed to lock library item {}", libraryItemId);
				isLockAcquired = false;
			} else {
				currentSessionItems.add(libraryItemId);
				logger.debug("Successfully locked library item {}", libraryItemId);
				isLockAcquired = true;
			}
		}
		return isLockAcquired;
	}

	@Override
	public void unlockLibraryItem(URI libraryItemId) {
		logger.debug("unlocking library item {}", libraryItemId);
		synchronized (currentSessionItems) {
			currentSessionItems.remove(libraryItemId);
		}
	}

	@Override
	public ListenableFuture<URI> create(URI libraryItemId, String token, boolean isContentChanging,
			boolean createTask, List<WarningBehavior> warningBehaviorList) {
		// Delegates with a null content version.
		return create(libraryItemId, token, isContentChanging, createTask, null, warningBehaviorList);
	}

	@Override
	public ListenableFuture<URI> create(URI libraryItemId, String token, boolean isContentChanging,
			boolean createTask, String contentVersion, List<WarningBehavior> warningBehaviorList) {

		// Generate session id.
		URI sessionId = ClsIdUtils.generateId();
		CreateSessionActivity activity = new CreateSessionActivity(libraryItemId, sessionId, createTask,
				isContentChanging, contentVersion, warningBehaviorList);
		return this.activityExecutor.submit(activity);
	}

	@Override
	public UpdateSessionInfo getSessionInfoSynchronous(URI sessionId) {
		UpdateSessionInfoImpl session = getSession(sessionId);
		if (hasTransferSession(session)) {
			try {
				updateFileTransferProgress(session,
						transferService.getItemStates(session.getTransferSessionId().toString()));
			} catch (NotFound e) {
				// ignore.
				logger.warn("Session {}, transfer session {} has been deleted.",
						sessionId, session.getTransferSessionId().toString());
			}
		}

		return session;
	}


	@Override
	public Future<List<TransferItemState>> getSessionItemStates(URI sessionId) {
		AsyncCallbackFuture<List<TransferItemState>> itemStatesCallback
				= new AsyncCallbackFuture<List<TransferItemState>>();

		UpdateSessionInfoImpl session = getSession(sessionId);
		if (hasTransferSession(session)) {
			transferService.getItemStates(session.getTransferSessionId().toString(), itemStatesCallback);
			return itemStatesCallback;
		}

		logger.debug("Session {} has no transfer session, the immediate future will return null for item states",
				sessionId);
		return Futures.immediateFuture(null);
	}

	@Override
	public UpdateSessionInfo getSessionInfo(URI sessionId, List<TransferItemState> itemStates) {
		UpdateSessionInfoImpl sessionInfo = getSession(sessionId);
		updateFileTransferProgress(sessionInfo, itemStates);
		return sessionInfo;
	}

	/**
	 * A session has no transfer session when it is not content changing or after
	 * releaseTransferServiceSession has cleared the id.
	 */
	private boolean hasTransferSession(UpdateSessionInfoImpl session) {
		if (session.getTransferSessionId() != null) {
			return true;
		}

		return false;
	}

	@Override
	public void updateFileTransferProgress(UpdateSessionInfoImpl session, List<TransferItemState> itemsState) {
		Map<String, UpdateSessionFileImpl> fileMap = session.getFileMap();
		Map<String, UpdateSessionFileImpl> optionalFileMap = session.getOptionaFileMap();

		// An empty poll changes nothing and, returning here, also does not renew the lease.
		if (itemsState.isEmpty()) {
			return;
		}

		boolean isMakingProgress = false;
		boolean isDiskTransferringOnTarget = false;

		// Loop through list of transfer item states
		for (TransferItemState item : itemsState) {
			// Once one item reports a disk still copying on its target, the flag stays true for
			// the rest of the loop and the check is skipped.
			if (!isDiskTransferringOnTarget) {
				isDiskTransferringOnTarget = isDiskTransferringOnTarget(item);
			}

			UpdateSessionFileImpl file = fileMap.get(item.getName());
			if (file == null) {
				UpdateSessionFileImpl optionalFile = optionalFileMap.get(item.getName());
				if (optionalFile == null) {
					logger.debug("file {} is not available yet in session {}",
							item.getName(), session.getId());
					continue;
				}

				// An optional file whose transfer has not started stays in the optional map and is
				// skipped again on each poll until its status shows a started transfer.
				if (!TransferUtils.hasTransferStarted(item.getStatus())) {
					logger.debug("Optional file {} status {}", optionalFile.getName(), item.getStatus());
					continue;
				}

				logger.debug("Optional file {} started transferring {}. Adding it to the session.",
						optionalFile.getName(), item.getStatus());

				// Move the file from the optional map to the main map.
				session.addFile(optionalFile);
				session.removeOptionalFile(optionalFile.getName());

				// Process the optional file as a regular session file.
				file = optionalFile;
			}

			// Locks the file because the synchronous and the asynchronous polling paths can update
			// the same file from different threads.
			synchronized (file) {
				// Set actual checksum (if available)
				if (file.getActualFileChecksum() == null && item.getChecksum() != null) {
					FileChecksumAlgorithm algorithm = FileChecksumAlgorithm
							.fromAlgorithmName(item.getChecksumAlgorithm());
					if (algorithm != null) {
						FileChecksum actualChecksum = new FileChecksum();
						actualChecksum.setChecksumAlgorithm(algorithm);
						actualChecksum.setChecksum(item.getChecksum());
						file.setActualFileChecksum(actualChecksum);
					}
				}

				TransferEndpointState sourceState = item.getSource();
				// Transfer items are built with a single target (see createTransferItem), so the
				// first target is the one that matters.
				TransferEndpointState targetState = item.getTargets().get(0);
				assert targetState != null;


				logger.debug("File/TransferStatus/BytesTransferred = {}/{}/{}",
						item.getName(), targetState.getStatus().name(), targetState.getBytesTransferred());

				// Has this item made progress since last time we looked.
				if (!isMakingProgress) {
					isMakingProgress = isMakingProgress(item, file);
				}

				// Update session file information
				file.setBytesReceived(sourceState.getBytesTransferred());
				file.setActualSizeInBytes(sourceState.getSizeInBytes());
				file.setTransferStatus(sourceState.getStatus());
				file.setTransferError(sourceState.getError());
				file.setTargetTransferStatus(targetState.getStatus());
				file.setTargetTransferError(targetState.getError());

				// update subfiles for ovf file
				updateSubFilesOfSessionFile(file, item.getTargetEndpointStates(), session);

				// A failed write to the target fails the whole session and stops processing the
				// rest of the poll, so neither the later items nor the lease renewal at the end
				// are reached.
				if (TransferStatus.ERROR.equals(targetState.getStatus())) {
					logger.error("file {} part of update session {} (transfer session {}) " +
									"was not properly received by the target. " +
									"Failing the update session. Target state: {}.",
							file.getName(), session.getId(), session.getTransferSessionId(),
							targetState);

					// An IllegalStateException from fail is taken as another thread having changed
					// the session state meanwhile and is only logged.
					try {
						fail(session.getId(),
								MessageKeys.error_while_transferring_to.getLocalizable(file.getName(),
										targetState.getUri(),
										TransferUtils.getTransferErrorMessage(targetState.getError())
								)
										.getDefaultMessage());
					} catch (IllegalStateException e) {
						logger.debug("ignoring concurrent change to session {}, error {}",
								session.getId(), e.getMessage());
					}
					return;
				}

				// Storage used is only known once the target has finished, so it is recorded only
				// for DONE.
				if (TransferStatus.DONE.equals(targetState.getStatus())) {
					// Record the total storage used by the uploaded file in the library storage
					file.setUsedSizeInBytes(targetState.getStorageUsed());
				}

				// check whether we need to update the session file information
				updateSessionFileEntity(targetState, session.getId(), file.getName());
			}   // synchronized (file)
		}     // for (TransferItemState item : itemsState)

		// renewLease extends the expiration only while the session is ACTIVE, so polls on other
		// states leave it unchanged.
		if (isMakingProgress || isDiskTransferringOnTarget) {
			renewLease(session);
			if (logger.isDebugEnabled()) {
				logger.debug("received content for update session {} (transfer session {}): {}",
						session.getId(), session.getTransferSessionId(),
						TransferUtils.getTransferStats(itemsState));
			}
		}
	}

	@VisibleForTesting
	protected void updateSubFilesOfSessionFile(UpdateSessionFileImpl file, List<TransferEndpointState> targetStates,
			UpdateSessionInfoImpl session) {
		if (!featureManager.isEnabled(Feature.OVA_SUPPORT)) {
			return;
		}

		if (targetStates == null || targetStates.isEmpty()) {
			return;
		}

		Map<String, UpdateSessionFileImpl> subFiles = file.getSubFiles();
		// An empty sub-file map is replaced by a new ConcurrentHashMap stored on the file, so the
		// puts below land in a map the file holds.
		if (subFiles.isEmpty()) {
			subFiles = new ConcurrentHashMap<>();
			file.setSubFiles(subFiles);
		}

		Manifest manifest = TransferUtils.getManifest(targetStates);
		for (TransferEndpointState state : targetStates) {
			String fileName = state.getName();
			UpdateSessionFileImpl subFile = subFiles.get(fileName);
			if (subFile == null) {
				// files on a text endpoint are not kept in the storage
				boolean keepInStorage = !TransferUtils.isTextEndpoint(state);

				// new file
				subFile = createSessionFile(session.getId(), fileName,
						0L, null, file.getSourceEndpoint(),
						file.getVersion(), file.getGenerationNum(),
						false, keepInStorage
				);

				TransferEndpoint endpoint = new TransferEndpoint();
				endpoint.setUri(state.getUri());
				subFile.setTargetEndpoint(endpoint);

				subFiles.put(fileName, subFile);
				logger.debug("Adding new session sub-file {} for session file {} to session {}",
						fileName, file.getName(), session.getId());

				// Persist the SubFile information for cancellation and failover
				persistSessionFileInfo(session, subFile, state, file.getTransferStatus());
			}

			// update the sub-file status
			subFile.setBytesReceived(state.getBytesTransferred());
			subFile.setActualSizeInBytes(state.getSizeInBytes());
			subFile.setUsedSizeInBytes(state.getStorageUsed());
			subFile.setTransferStatus(file.getTransferStatus());
			subFile.setTransferError(file.getTransferError());
			subFile.setTargetTransferStatus(state.getStatus());
			subFile.setTargetTransferError(state.getError());

			// copy the expected checksum (if present) from the manifest info
			if (manifest != null) {
				setExpectedChecksum(manifest, subFile);
			}

			// set the actual checksum if there is any
			if (subFile.getActualFileChecksum() == null && state.getChecksum() != null) {
				FileChecksum checksum = new FileChecksum();
				checksum.setChecksumAlgorithm(FileChecksumAlgorithm.fromAlgorithmName(state.getChecksumAlgorithm()));
				checksum.setChecksum(state.getChecksum());

				subFile.setActualFileChecksum(checksum);
			}

			// update the sub-file status and size
			updateSessionFileEntity(state, session.getId(), subFile.getName());

			logger.debug("Sub-file/TransferStatus/BytesTransferred = {}/{}/{}",
					state.getName(), state.getStatus().name(), state.getBytesTransferred());
		}
	}

	/**
	 * Copies the checksum listed for the sub-file's name in the manifest; an expected checksum
	 * already set is kept, and a missing entry or an entry without an algorithm leaves it unset.
	 */
	private void setExpectedChecksum(Manifest manifest, UpdateSessionFileImpl subFile) {
		if (subFile.getExpectedFileChecksum() != null) {
			return;
		}

		Manifest.Entry manifestEntry = manifest.getEntry(subFile.getName());
		if (manifestEntry == null || manifestEntry.getAlgorithm() == null) {
			return;
		}

		FileChecksum checksum = new FileChecksum();
		checksum.setChecksumAlgorithm(FileChecksumAlgorithm.fromAlgorithmName(
				manifestEntry.getAlgorithm().getAlgorithm()));
		checksum.setChecksum(manifestEntry.getChecksum());

		subFile.setExpectedFileChecksum(checksum);
	}

	/**
	 * Updates the persisted row only for the final statuses ERROR and DONE. Files never persisted,
	 * such as text endpoint files or source-OVA items, have no row and are skipped.
	 */
	private void updateSessionFileEntity(TransferEndpointState targetState, URI sessionId, String fileName) {
		if (TransferStatus.ERROR.equals(targetState.getStatus()) ||
				TransferStatus.DONE.equals(targetState.getStatus())) {
			// update the db entry status
			UpdateSessionFileEntity.SessionFileKey key =
					new UpdateSessionFileEntity.SessionFileKey(sessionId, fileName);
			UpdateSessionFileEntity sessionFileEntity = updateSessionFileRepo.findOne(key);
			if (sessionFileEntity != null) {
				sessionFileEntity.setFileTransferStatus(targetState.getStatus().name());
				sessionFileEntity.setFileSize(targetState.getSizeInBytes());
				updateSessionFileRepo.save(sessionFileEntity);
			}
		}
	}

	/**
	 * True when the source byte count differs from the value stored on the file at the last poll;
	 * any difference counts, not only growth.
	 */
	private boolean isMakingProgress(TransferItemState item, UpdateSessionFileImpl file) {
		// Has this item made progress since last time we looked.
		long oldBytesReceived = file.getBytesReceived();
		TransferEndpointState sourceState = item.getSource();
		if (sourceState.getBytesTransferred() != oldBytesReceived) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true when the disk item is still being transferred from the external source to the target datastore URI
	 */
	private boolean isDiskTransferringOnTarget(TransferItemState item) {
		if (ItemType.DISK == item.getType()
				&& TransferStatus.DONE == item.getSource().getStatus()
				&& TransferStatus.TRANSFERRING == item.getTargets().get(0).getStatus()
				&& "ds".equalsIgnoreCase(item.getTargets().get(0).getUri().getScheme())) {
			// The source has completed while the target is still transferring
			return true;
		}
		return false;
	}

	@Override
	public List<URI> listSessions(URI libraryItemId, String userId) {

		List<URI> updateSessions = new ArrayList<>();
		for (UpdateSessionInfoImpl session : sessionMap.values()) {
			// Only Sessions matching the specified itemId and userId are returned.
			URI sessionLibItemId = session.getLibraryItemId();
			String sessionUserId = session.getUserId();

			if ((libraryItemId == null || libraryItemId.equals(sessionLibItemId)) &&
					(userId == null || userId.equals(sessionUserId))) {
				updateSessions.add(session.getId());
			}
		}

		return updateSessions;
	}

	@Override
	public void removeFile(URI sessionId, String fileName) {
		UpdateSessionInfoImpl session = getSession(sessionId);
		checkState(REMOVE_FILE_ALLOWED_STATES, session, "removeFile");
		session.addForDeletion(fileName);
	}

	@Override
	public UpdateSessionFile addFile(URI sessionId, String fileName, Long size,
			FileChecksum expectedFileChecksum, TransferEndpoint source) {

		// No version, and the current time in milliseconds as generation number.
		return addFile(sessionId, fileName, size, expectedFileChecksum, source, null, System.currentTimeMillis());
	}

	@Override
	public UpdateSessionFile addFile(URI sessionId, String fileName, Long size,
			FileChecksum expectedFileChecksum, TransferEndpoint source,
			Long version, Long generationNum) {

		// Defaults to moving a source that is already in library storage, a non stream-optimized
		// source, a non-optional file and keeping the file in storage.
		return addFile(sessionId, fileName, size, expectedFileChecksum, source, version, generationNum,
				true, false, false, false);
	}

	@Override
	public UpdateSessionFile addFile(URI sessionId, String fileName, Long size,
			FileChecksum expectedFileChecksum, TransferEndpoint source, boolean isTransferOptional,
			boolean transferFileToCacheOnly) {
		// Cache-only files are not kept in storage and, with OVA support, are sent to the text
		// endpoint.
		return addFile(sessionId, fileName, size, expectedFileChecksum, source, null, System.currentTimeMillis(),
				true, false, isTransferOptional, transferFileToCacheOnly);
	}

	@Override
	public UpdateSessionFile addFile(URI sessionId, String fileName, Long size,
			FileChecksum expectedFileChecksum, TransferEndpoint source,
			Long version, Long generationNum, boolean optimizeImportsByMovingSource,
			boolean sourceDiskStreamOptimized, boolean isTransferOptional, boolean transferFileToCacheOnly) {

		// Order: build the file, resolve its target endpoint (which can fail the session and
		// throw), register it with the transfer session for content-changing sessions, then add it
		// to the session. The ACTIVE check happens only in addToSession, after the endpoint lookup
		// and transfer scheduling.
		UpdateSessionInfoImpl session = getSession(sessionId);

		// keepInStorage is the inverse of transferFileToCacheOnly.
		UpdateSessionFileImpl sessionFile = createSessionFile(sessionId, fileName,
				size, expectedFileChecksum, source, version, generationNum, isTransferOptional,
				!transferFileToCacheOnly);

		// Get the endpoint for uploading the file in the library storage.
		TransferEndpoint targetEndpoint = getFileUploadEndpoint(session,
				sessionFile.getUniqueName(), transferFileToCacheOnly);
		sessionFile.setTargetEndpoint(targetEndpoint);

		// Add the file to the transfer service for content changing update sessions.
		if (session.isContentChanging()) {
			scheduleFileForTransfer(session, sessionFile, optimizeImportsByMovingSource, sourceDiskStreamOptimized);
		}

		addToSession(sessionFile, session, sessionFile.isOptional());
		diagnostics.increment("sessions.update.files.total", Unit.COUNTER);

		return sessionFile;
	}

	/**
	 * Builds a WAITING file with zero bytes received and a unique storage name from
	 * generateSessionFileName. Without OVA support setOptional is never called, so the file keeps
	 * the object's default optional flag.
	 */
	private UpdateSessionFileImpl createSessionFile(URI sessionId, String fileName,
			Long size, FileChecksum expectedFileChecksum,
			TransferEndpoint source, Long version, Long generationNum,
			boolean isOptional, boolean keepInStroage) {

		// Set the session file attributes.
		UpdateSessionFileImpl sessionFile = new UpdateSessionFileImpl();
		sessionFile.setName(fileName);

		String uniqueFileName = generateSessionFileName(fileName, sessionId);
		sessionFile.setUniqueName(uniqueFileName);
		sessionFile.setBytesReceived(0L);
		sessionFile.setExpectedSize(size);
		sessionFile.setExpectedFileChecksum(expectedFileChecksum);
		sessionFile.setTransferStatus(TransferStatus.WAITING);
		sessionFile.setSourceEndpoint(source);
		sessionFile.setVersion(version);
		sessionFile.setGenerationNum(generationNum);

		if (featureManager.isEnabled(Feature.OVA_SUPPORT)) {
			sessionFile.setOptional(isOptional);
		}

		sessionFile.setKeepInStorage(keepInStroage);
		return sessionFile;
	}

	/**
	 * Get the endpoint the file is transferred to. Files transferred to a temporary
	 * target get the text endpoint when OVA support is enabled; all other files get
	 * the upload endpoint in the library item storage.
	 *
	 * @param session
	 * @param fileName
	 * @param transferToTemporaryTarget
	 * @return TransferEndpoint info
	 */
	private TransferEndpoint getFileUploadEndpoint(UpdateSessionInfo session, String fileName,
			boolean transferToTemporaryTarget) {
		// With OVA support, cache-only files go to the text endpoint instead of library storage
		// and are therefore neither persisted nor cleaned up later.
		if (featureManager.isEnabled(Feature.OVA_SUPPORT) && transferToTemporaryTarget) {
			TransferEndpoint uploadEndpoint = new TransferEndpoint();
			uploadEndpoint.setUri(TransferUtils.TEXT_ENDPOINT);
			return uploadEndpoint;
		}
		try {
			// Each missing backing (item, library or storage) is turned into a vAPI error that is
			// logged, used to fail the session and then thrown to the caller.
			return storageService.getUploadEndpoint(session.getLibraryId(), session.getLibraryItemId(), fileName);
		} catch (ItemBackingNotFoundException ex) {
			String libraryName = libRepo.findNameById(session.getLibraryId());
			String libraryItemName = libraryItemRepository.findNameById(session.getLibraryItemId());
			NotAllowedInCurrentState error = VapiErrorBuilder.build(NotAllowedInCurrentState.class,
					MessageKeys.invalid_library_item_backing_does_not_exist, new Object[] { libraryItemName,
							session.getLibraryItemId(), libraryName, session.getLibraryId() });
			logger.error(error.getMessage(), ex);
			// fail checks its own allowed states; if the session is no longer ACTIVE or
			// COMMIT_REQUESTED, its state exception is thrown in place of the error built above.
			fail(session.getId(), error.getMessage());
			throw error;
		} catch (LibraryBackingNotFoundException ex) {
			String libraryName = libRepo.findNameById(session.getLibraryId());
			NotAllowedInCurrentState error = VapiErrorBuilder.build(NotAllowedInCurrentState.class,
					MessageKeys.invalid_library_backing_does_not_exist, new Object[] { libraryName,
							session.getLibraryId() });
			logger.error(error.getMessage(), ex);
			fail(session.getId(), error.getMessage());
			throw error;
		} catch (StorageBackingNotFoundException ex) {
			ResourceInaccessible error = VapiErrorBuilder.build(ResourceInaccessible.class,
					MessageKeys.invalid_storage_backing_does_not_exist, new Object[] { ex.getUri(),
							session.getLibraryId() });
			logger.error(error.getMessage(), ex);
			fail(session.getId(), error.getMessage());
			throw error;
		}
	}

	/**
	 * Adds one transfer item for the file to the session's transfer session and reads back its
	 * state. A file without a source gets the transfer service's upload URI as its upload
	 * endpoint. The file is then persisted so it can be found for cancellation and failover.
	 */
	private void scheduleFileForTransfer(UpdateSessionInfoImpl session, UpdateSessionFileImpl sessionFile,
			boolean optimizeImportsByMovingSource, boolean sourceDiskStreamOptimized) {
		assert session.isContentChanging();

		URI transferSessionId = session.getTransferSessionId();
		assert transferSessionId != null;

		// Create the transfer item.
		TransferItem transferItem = createTransferItem(session, sessionFile, optimizeImportsByMovingSource,
				sourceDiskStreamOptimized);

		// Add the transfer item.
		transferService.addItems(transferSessionId.toString(),
				Collections.singletonList(transferItem),
				VapiUtils.getInvocationConfigForOpId());

		TransferItemState itemState = transferService.getItemState(transferSessionId.toString(),
				sessionFile.getName());
		assert itemState != null;

		// If the file has no source, the content is uploaded through the
		// transfer uri returned by the TransferService.
		if (sessionFile.getSourceEndpoint() == null) {
			// Clients upload the content to this URI when the file has no source to pull from.
			URI uploadUri = itemState.getTransferUri();
			assert uploadUri != null;

			TransferEndpoint uploadEndpoint = new TransferEndpoint();
			uploadEndpoint.setUri(uploadUri);
			sessionFile.setUploadEndpoint(uploadEndpoint);
		}

		assert sessionFile.getUploadEndpoint() != null || sessionFile.getSourceEndpoint() != null;

		// Source-OVA items are skipped by this overload.
		persistSessionFileInfo(session, sessionFile, itemState);
	}

	/**
	 * Adds the session file to the appropriate session map based on whether
	 * the file is optional
	 */
	private void addToSession(UpdateSessionFileImpl sessionFile,
			UpdateSessionInfoImpl session, boolean isOptional) {
		synchronized (session) {
			checkState(ADD_FILE_ALLOWED_STATES, session, "addFile");
			if (!isOptional) {
				session.addFile(sessionFile);
			} else {
				session.addOptionalFile(sessionFile);
			}
		}
	}

	@Override
	public UpdateSessionFile mapFile(URI sessionId, URI sourceUri,
			String fileName, Long size, Long version, Long generationNum) {
		UpdateSessionInfoImpl session = getSession(sessionId);

		UpdateSessionFileImpl sessionFile = createDoneSessionFile(
				sourceUri, fileName, size, version, generationNum);

		synchronized (session) {
			checkState(ADD_FILE_ALLOWED_STATES, session, "addFile");
			session.addFile(sessionFile);
		}

		diagnostics.increment("sessions.update.files.total", Unit.COUNTER);
		return sessionFile;
	}

	private UpdateSessionFileImpl createDoneSessionFile(URI fileUri, String fileName,
			Long size, Long version, Long generationNum) {
		// Create the source endpoint
		TransferEndpoint source = new TransferEndpoint();
		source.setUri(fileUri);

		// The unique name is the last path segment of the URI, for example "disk.vmdk" for a URI
		// whose path is "/a/b/disk.vmdk".
		String uniqueFileName = FilenameUtils.getName(fileUri.toString());

		// Set the session file attributes.
		UpdateSessionFileImpl sessionFile = new UpdateSessionFileImpl();
		sessionFile.setName(fileName);
		sessionFile.setUniqueName(uniqueFileName);
		sessionFile.setBytesReceived(size);
		sessionFile.setExpectedSize(size);
		sessionFile.setUsedSizeInBytes(size);
		sessionFile.setTransferStatus(TransferStatus.DONE);
		sessionFile.setSourceEndpoint(source);
		sessionFile.setVersion(version);
		sessionFile.setGenerationNum(generationNum);

		// The target endpoint is the same as source
		sessionFile.setTargetEndpoint(source);
		sessionFile.setActualSizeInBytes(size);
		sessionFile.setTargetTransferStatus(TransferStatus.DONE);

		return sessionFile;
	}

	@Override
	public void replaceFiles(URI sessionId, FileVersionSpec fileVersionSpec) {
		UpdateSessionInfoImpl session = getSession(sessionId);

		synchronized (session) {
			checkState(ADD_FILE_ALLOWED_STATES, session, "addFile");
		}

		/*
		 * Remove all files from the update session that existed in the content
		 * library item at the time the update session was created. We do
		 * this by marking them for deletion.
		 */
		List<String> existingFiles = session.getExistingFiles();
		for (String fileName : existingFiles) {
			session.addForDeletion(fileName);
		}

		/* Create a new generation for all files in a content library item. */
		long generationNum = System.currentTimeMillis();

		/* Add the new files to the update session. */
		for (ManageableFile file : fileVersionSpec.getFiles()) {
			UpdateSessionFileImpl sessionFile = createDoneSessionFile(
					file.getUri(), file.getName(), file.getSize(), INITIAL_FILE_VERSION, generationNum);
			sessionFile.setStoragePolicyId(file.getStoragePolicyId());
			sessionFile.setDatastoreId(file.getDatastoreId());
			session.addFile(sessionFile);
			diagnostics.increment("sessions.update.files.total", Unit.COUNTER);
		}
	}

	// Persist the file information for cancellation and failover
	private void persistSessionFileInfo(UpdateSessionInfoImpl session,
			UpdateSessionFileImpl sessionFile, TransferItemState itemState) {
		// skip saving during creation stage for ovf source package
		if (ItemType.SOURCE_OVA == itemState.getType()) {
			return;
		}

		persistSessionFileInfo(session, sessionFile,
				itemState.getTargets().get(0), itemState.getStatus());
	}

	/**
	 * Saves one row per (session id, file name) holding the unique name, library and item ids,
	 * storage URI and status; text endpoints are not saved. When a row exists, its creation date
	 * is carried over, so a resave replaces the other fields but keeps that date.
	 */
	private void persistSessionFileInfo(UpdateSessionInfoImpl session,
			UpdateSessionFileImpl sessionFile, TransferEndpointState transferTargetState,
			TransferStatus transferStatus) {
		// skip saving text endpoint information
		if (TransferUtils.isTextEndpoint(transferTargetState)) {
			return;
		}

		// save updateSession-File entry
		UpdateSessionFileEntity sessionFileEntity = new UpdateSessionFileEntity();
		UpdateSessionFileEntity.SessionFileKey key =
				new UpdateSessionFileEntity.SessionFileKey(session.getId(), sessionFile.getName());
		sessionFileEntity.setKey(key);
		sessionFileEntity.setFileUniqueName(sessionFile.getUniqueName());
		sessionFileEntity.setLibraryId(session.getLibraryId());
		sessionFileEntity.setLibraryItemId(session.getLibraryItemId());
		sessionFileEntity.setFileStorageUri(transferTargetState.getUri());
		sessionFileEntity.setFileTransferStatus(transferStatus.name());

		// copy the session file creation date (if the entity row previously existed in the db)
		UpdateSessionFileEntity oldSessionFileEntity = updateSessionFileRepo.findOne(key);
		if (oldSessionFileEntity != null) {
			sessionFileEntity.setCreationDate(oldSessionFileEntity.getCreationDate());
		}

		updateSessionFileRepo.save(sessionFileEntity);
	}

	/**
	 * Builds the single-target transfer item for a file. The item type comes from the file name,
	 * the OVA feature flag and the library item type. Disk and source-OVA items get a target disk
	 * format from the library's storage settings. A source already inside the library's storage
	 * may be moved instead of copied. Checksum settings come from the file, or from configuration
	 * for source-OVA items.
	 */
	private TransferItem createTransferItem(UpdateSessionInfo session,
			UpdateSessionFile sessionFile,
			boolean optimizeImportsByMovingSource,
			boolean sourceDiskStreamOptimized) {
		assert sessionFile.getTargetEndpoint() != null;

		TransferItem transferItem = new TransferItem();
		transferItem.setName(sessionFile.getName());

		URI libraryId = session.getLibraryId();
		String libraryItemType = session.getItemType();
		ItemType itemType = TransferUtils.getTransferItemType(sessionFile.getName(),
				featureManager.isEnabled(Feature.OVA_SUPPORT), libraryItemType, false);

		transferItem.setType(itemType);
		transferItem.setSizeInBytes(sessionFile.getExpectedSize());
		transferItem.setTargets(Collections.singletonList(sessionFile.getTargetEndpoint()));
		transferItem.setSource(sessionFile.getSourceEndpoint());

		// Ask the library what is the required disk format for files being written
		// to the library storage.
		if (ItemType.DISK.equals(transferItem.getType())
				|| ItemType.SOURCE_OVA.equals(transferItem.getType())) {
			// Marks the source as stream-optimized only when the caller says so; the target format
			// is chosen independently from the library entity.
			if (sourceDiskStreamOptimized) {
				transferItem.setSourceDiskFormat(TransferItem.DiskFormat.STREAM_OPTIMIZED);
			}
			if (LibraryUtils.areDisksStoredStreamOptimized(loadLibrary(libraryId))) {
				transferItem.setTargetDiskFormat(TransferItem.DiskFormat.STREAM_OPTIMIZED);
			} else {
				transferItem.setTargetDiskFormat(TransferItem.DiskFormat.THIN);
			}
		}

		// If the source is already in the library storage, then move the file directly
		// to its final destination
		if (sessionFile.getSourceEndpoint() != null &&
				sessionFile.getTargetEndpoint().getUri() != TransferUtils.TEXT_ENDPOINT) {

			URI sourceUri = sessionFile.getSourceEndpoint().getUri();
			URI targetUri = sessionFile.getTargetEndpoint().getUri();

			// Compute the location of the library in the storage.
			URI libraryItemUri = getParentUri(targetUri);
			URI libraryUri = getParentUri(libraryItemUri);

			// Example: source "/lib1/other/disk.vmdk" is under "/lib1", so deleteSource follows
			// optimizeImportsByMovingSource; a source outside the library is copied and left in
			// place.
			if (isChildOf(sourceUri, libraryUri)) {
				logger.debug("source is already in the library storage. Moving source {} directly to its final destination {}",
						sourceUri, targetUri);
				transferItem.setDeleteSource(optimizeImportsByMovingSource);
			}
		}

		FileChecksum checksum = sessionFile.getExpectedFileChecksum();

		// currently source-OVA checksum is set by CL and not provided by user

		// Reject a user specified checksum for source-OVA and use the default checksum algorithm
		if (ItemType.SOURCE_OVA == itemType) {
			if (checksum != null) {
				InvalidArgument error = VapiErrorBuilder.build(InvalidArgument.class,
						MessageKeys.invalid_checksum_info, new Object[]{sessionFile.getName()});
				logger.error(error.getMessage());
				throw error;
			}
			transferItem.setChecksumAlgorithm(globalConfig.getClsUpdateSessionDefaultOvaChecksumAlgorithm());
		}

		// A caller-provided checksum sets both algorithm and expected value, so the transfer
		// service can compare them against the content it receives.
		if (checksum != null) {
			FileChecksumAlgorithm algorithm = checksum.getChecksumAlgorithm();
			assert algorithm != null;
			transferItem.setChecksumAlgorithm(algorithm.algorithmName());
			transferItem.setExpectedChecksum(checksum.getChecksum());
		}

		return transferItem;
	}

	/**
	 * May return null for an unknown id; the result is passed straight to LibraryUtils.
	 */
	private LibraryEntity loadLibrary(URI libraryId) {
		return this.libRepo.findOne(libraryId);
	}

	@Override
	public ListenableFuture<Void> commit(URI sessionId, AdapterResult transferValidationResult) {
		// fail fast if the session does not exist
		getSession(sessionId);
		URI handle = ClsIdUtils.generateUniqueActivityHandle("commit-" + sessionId);
		CommitSessionActivity commitActivity = new CommitSessionActivity(handle, sessionId, transferValidationResult);
		return this.activityExecutor.submit(commitActivity);
	}

	@Override
	public ListenableFuture<AdapterResult> validateTransfers(URI sessionId) {
		URI handle = ClsIdUtils.generateUniqueActivityHandle("validate-" + sessionId);
		ValidateTransferActivity activity = new ValidateTransferActivity(handle, sessionId);
		return this.activityExecutor.submit(activity);
	}

	@Override
	public void update(URI sessionId, List<WarningBehavior> warningBehaviorList) {
		UpdateSessionInfoImpl session = getSession(sessionId);
		checkState(UPDATE_ALLOWED_STATES, session, "update");

		// Update session wih user warning behavior
		if (warningBehaviorList != null) {
			logger.debug("updating the update session {} to ignore the preview warnings: {}",
					sessionId, warningBehaviorList);
			session.updateWarningBehavior(warningBehaviorList);
		}
	}

	@Override
	public Set<PreviewWarningInfo> getNotAckedWarnings(URI sessionId, Set<PreviewWarningInfo> previewWarnings) {

		if (!featureManager.isEnabled(Feature.OVA_SUPPORT)) {
			return Collections.emptySet();
		}

		if (CollectionUtils.isEmpty(previewWarnings)) {
			logger.debug("No warnings generated by Adapter result");
			return Collections.emptySet();
		}

		UpdateSessionInfoImpl sessionInfo = getSession(sessionId);
		Map<WarningType, WarningBehavior> map = sessionInfo.getWarningBehaviors();

		// Identify the warnings that user has not explicitly ignored.
		Set<PreviewWarningInfo> notAckedWarnings = new HashSet<>();
		for (PreviewWarningInfo key : previewWarnings) {
			logger.debug("Warnings needs to be acked is: {}", key);
			WarningBehavior warningBehavior = map.get(key.getType());
			if ((warningBehavior != null)
					&& warningBehavior.getIgnored()) {
				continue;
			}
			notAckedWarnings.add(key);
		}
		return notAckedWarnings;
	}

	@Override
	public ListenableFuture<PreviewInfo> populatePreviewInfo(URI sessionId, List<TransferItemState> itemsState) {
		if (!featureManager.isEnabled(Feature.OVA_SUPPORT)) {
			return Futures.immediateFuture(null);
		}

		// No transfer items
		if (sessionId == null || itemsState == null) {
			return Futures.immediateFuture(null);
		}

		UpdateSessionInfoImpl sessionInfo = getSession(sessionId);
		if (sessionInfo.isPreviewInfoReady()) {
			return Futures.immediateFuture(sessionInfo.getPreviewInfo());
		}

		UpdatePreviewInfoActivity activity = new UpdatePreviewInfoActivity(sessionId,
				sessionInfo.getLibraryItemId(), itemsState);
		return this.activityExecutor.submit(activity);
	}

	/**
	 * Sets the task's progress to the client-reported progress. When sync is true it waits for the
	 * task service, and any failure is only logged so a keep-alive is never failed by it.
	 */
	private void updateTaskProgress(UpdateSessionInfoImpl session, boolean sync) {
		if (session.isTaskEnabled()) {
			// The task progress is the client's progress.
			int clientProgress = session.getClientProgress();
			int combinedProgress = clientProgress;
			ListenableFuture<Void> future = taskService.setProgress(getTaskId(session.getId()), combinedProgress);
			if (sync) {
				// Wait for the result if the caller wants synchronous behavior.
				try {
					Futures.getUnchecked(future);
				} catch (Exception e) {
					// Ignore vapi errors, task update shouldn't affect keep alive.
					logger.warn("ignoring task progress update failure for session {}",
							session.getId());
				}
			}
		}
	}

	@Override
	public void keepAlive(URI sessionId, int progress) {
		UpdateSessionInfoImpl session = getSession(sessionId);
		checkState(KEEP_ALIVE_ALLOWED_STATES, session, "keepAlive");
		if (progress > session.getClientProgress()) {
			session.setClientProgress(progress);
		}
		renewLease(session);
		updateTaskProgress(session, true);
	}

	@Override
	public void renewLease(URI sessionId) {
		UpdateSessionInfoImpl session = getSession(sessionId);
		renewLease(session);
	}

	/**
	 * Only an ACTIVE session gets a new expiration date; the check and the update run under the
	 * session lock so they cannot interleave with a state change by cancel or fail.
	 */
	private void renewLease(UpdateSessionInfoImpl session) {
		synchronized (session) {
			// only renew the lease if it is active
			if (session.getState() == UpdateSessionState.ACTIVE) {
				extendLease(session);
			}
		}
	}

	/**
	 * Read from configuration on every call, so a changed value applies to the next lease
	 * extension.
	 */
	private long getExpirationDurationMs() {
		return configurationService.getLong(ConfigKey.UPDATE_SESSION_EXPIRATION_MS);
	}

	/**
	 * Integer division drops the remainder, e.g. 90,500 ms gives 90; the value is only used for
	 * logging.
	 */
	private long getExpirationDurationSec() {
		return getExpirationDurationMs() / 1000;
	}

	@Override
	public void cancel(URI sessionId) {
		UpdateSessionInfoImpl session = getSession(sessionId);
		checkState(CANCEL_ALLOWED_STATES, session, "cancel");
		logger.debug("cancelling update session {}", sessionId);
		synchronized (session) {
			session.setState(UpdateSessionState.CANCELLED);
		}
		diagnostics.increment("sessions.update.canceled", Unit.COUNTER);

		try {
			if (session.isTaskEnabled()) {
				try {
					Futures.getUnchecked(taskService.cancelTask(getTaskId(sessionId)));
				} catch (Exception e) {
					// The task may have been cancelled or deleted already.
					logger.debug("ignoring already canceled or non existing task associated with session {}", sessionId);
				}
			}
		} finally {
			// release the resources attached to the session
			cleanUpdateSessionResources(session);
		}
	}

	@Override
	public void failIfNotInErrorState(URI sessionId, String message) {
		UpdateSessionInfoImpl sessionInfo = getSession(sessionId);
		if (UpdateSessionState.ERROR != sessionInfo.getState()) {
			fail(sessionId, message);
		} else {
			logger.warn("Update session {} is already in ERROR state, skip to set it again, error: {}", sessionId,
					message);
		}
	}

	@Override
	public void fail(URI sessionId, String message) {
		UpdateSessionInfoImpl session = getSession(sessionId);
		checkState(FAIL_ALLOWED_STATES, session, "fail");
		logger.debug("failing update session {} with error message {}", sessionId, message);
		synchronized (session) {
			session.setState(UpdateSessionState.ERROR);
			session.setErrorMessage(message);
		}
		diagnostics.increment("sessions.update.failed_or_expired", Unit.COUNTER);

		try {
			if (session.isTaskEnabled()) {
				Futures.getUnchecked(taskService.failTask(getTaskId(sessionId),
						ExceptionConverter.convertVApiErrorToException(VapiErrorBuilder.build(
								com.vmware.vapi.std.errors.Error.class, MessageKeys.update_session_failed,
								new Object[]{session.getLibraryItemId(), message}))));
			}
		} finally {
			// cleanUpdateSessionResources unlocks the item as well; unlocking twice has no effect.
			unlockLibraryItem(session.getLibraryItemId());
			cleanUpdateSessionResources(session);
		}
	}

	@Override
	public void setTypeAdapterMetadata(URI sessionId, String typeAdapterMetadata,
			Class<? extends Structure> metadataClass) {
		// Stores the metadata on the session object without any state check.
		UpdateSessionInfoImpl session = getSession(sessionId);
		session.setMetadata(typeAdapterMetadata, metadataClass);
	}

	@Override
	public void setItemVersionInfo(URI sessionId, ItemVersionSpec spec) {
		Objects.requireNonNull(spec, "ItemVersionSpec is null");
		UpdateSessionInfoImpl session = getSession(sessionId);
		session.setItemVersionInfo(spec);
	}

	@Override
	public boolean isExpired(URI sessionId) {
		Date expirationDate = getSession(sessionId).getExpirationDate();
		return new Date().after(expirationDate);
	}

	@Override
	public void onExpired(URI sessionId) {
		logger.debug("Update session {} has expired after {} seconds",
				sessionId, Long.toString(getExpirationDurationSec()));
		try {
			UpdateSessionInfoImpl session = getSession(sessionId);

			// only fail the session if it is still active
			if (session.getState() == UpdateSessionState.ACTIVE) {
				try {
					fail(sessionId, "Unable to update files in the library item. " +
							"The source or destination may be slow or not responding.");
				} catch (IllegalStateException e) {
					// There was a race condition and somebody changed the session state. Ignore
					// the session.
					assert session.getState() != UpdateSessionState.ACTIVE;
				}
			}
			// update session statistics
			diagnostics.increment("sessions.update.expired", Unit.COUNTER);
		} catch (SessionNotFoundException e) {
			// The session has been deleted. If it is still registered for a lease
			// something went wrong, but the expiration task is not failed.
			assert !sessionLeaseService.unregister(sessionId);
		}
	}

	@Override
	public void delete(URI sessionId) {
		UpdateSessionInfoImpl session = getSession(sessionId);
		checkState(DELETE_ALLOWED_STATES, session, "delete");
		logger.debug("deleting update session {} in state {}", sessionId, session.getState());
		sessionMap.remove(sessionId);
		session = null;
		diagnostics.sample("sessions.update.active", Unit.COUNT, sessionMap.size());
		diagnostics.increment("sessions.update.deleted", Unit.COUNTER);

		// delete information from the UpdateSessionFile table
		updateSessionFileRepo.deleteBySessionId(sessionId);
	}

	/**
	 * Helper method to operate the resources attached to the update session object.
	 * The method is expected to be called in in these two situations:
	 * 1. After a successful or unsuccessful commit operation,
	 * where no more changes are expected on the update session.
	 * <p>
	 * 2. After a session failover or resource deletion,
	 * where session should be properly cleaned up.
	 * <p>
	 * Note: it is very important that all cleanups are idempotent
	 * <p>
	 * Method cleans up following resources:
	 * <ul>
	 * <li> 1. Unlock library item, so potentially new update sessions for the same item could be created
	 * <li> 2. Unregister the session lease
	 * <li> 3. Clean accompanying transfer service session
	 * <li> 4. Clean temporary library storage resources
	 * </ul>
	 * Does NOT cleanup following resources:
	 * <ul>
	 * <li> a) UpdateSessionInfoImpl object
	 * <li> b) UpdateSessionFileEntity objects
	 * </ul>
	 */
	@Override
	public void cleanUpdateSessionResources(UpdateSessionInfoImpl session) {
		// Never runs on an ACTIVE session, so a transfer still in use is not torn down; each step
		// must stay harmless on a repeated call.
		assert session != null;
		assert session.getState() != UpdateSessionState.ACTIVE;

		// unlock library item and unregister the session lease
		unlockLibraryItem(session.getLibraryItemId());
		// Unregistering stops further expiration callbacks for this session.
		sessionLeaseService.unregister(session.getId());

		// release the tranfer session
		releaseTransferServiceSession(session);

		// If the session was committed, the temporary files are alreday in the library.
		// Otherwise we must remove them
		if (UpdateSessionState.COMMITTED != session.getState()) {
			cleanUpdateFiles(session);
		}
	}

	/**
	 * Clears the transfer session id before releasing it, so a second call finds null and does
	 * nothing, and later polls see no transfer session.
	 */
	private void releaseTransferServiceSession(UpdateSessionInfoImpl session) {
		// assert preconditions
		assert session.getState() != UpdateSessionState.ACTIVE;

		// Release the transfer service session
		URI transferSessionId = session.getTransferSessionId();
		if (transferSessionId != null) {
			session.setTransferSessionId(null);
			transferSessionCleaner.releaseSession(transferSessionId);
			transferTracker.unregister(transferSessionId);
		}
	}

	/**
	 * Collects the unique names of staged files to delete from item storage. Files whose source
	 * and target are the same object, as with mapped or replaced files, are skipped. Files not
	 * kept in storage are skipped too. Deletion is only scheduled through the storage service, not
	 * done inline.
	 */
	private void cleanUpdateFiles(UpdateSessionInfoImpl session) {
		List<String> updateFileList = new ArrayList<>();
		Map<String, UpdateSessionFileImpl> updateFileMap = session.getExtendedFileImplMap();

		for (UpdateSessionFileImpl sessionFile : updateFileMap.values()) {
			// Only clean content files maintained by CL in it's staging area
			if (sessionFile.getSourceEndpoint() != sessionFile.getTargetEndpoint() &&
					sessionFile.keepInStorage()) {
				updateFileList.add(sessionFile.getUniqueName());
			}
		}

		logger.debug("Schedule cleaning session files {} for update session {}",
				updateFileList, session.getId());
		storageService.scheduleFileDeletions(session.getLibraryId(), session.getLibraryItemId(), updateFileList);
	}

	/**
	 * Generate a file unique name based on file name and session ID:
	 * <file_name>_<session_uuid>.<extension>
	 */
	private String generateSessionFileName(String fileName, URI sessionId) {
		String baseName = FilenameUtils.getBaseName(fileName);
		String extension = FilenameUtils.getExtension(fileName);
		String uniqueName = baseName + "_" + ClsIdUtils.toUuidStr(sessionId);
		if (!StringUtils.isEmpty(extension)) {
			uniqueName += "." + extension;
		}

		return uniqueName;
	}

	@Override
	public UpdateSessionInfoImpl getSession(URI sessionId) {
		UpdateSessionInfoImpl session = sessionMap.get(sessionId);
		if (session == null) {
			throw new SessionNotFoundException();
		}
		return session;
	}

	@Override
	public void extendLease(UpdateSessionInfoImpl session) {
		extendLease(session, getExpirationDurationMs());
	}

	/**
	 * Sets the expiration to now plus the duration, e.g. 300,000 ms gives five minutes from now;
	 * it is the date isExpired and the cleanup sweep compare against.
	 */
	private void extendLease(UpdateSessionInfoImpl session, long durationMs) {
		Date now = new Date();
		Date expirationDate = new Date(now.getTime() + durationMs);

		session.setExpirationDate(expirationDate);
	}

	//
	// Implementation of CancellationHandler interface
	//
	@Override
	public void cancel(String id) {
		URI sessionId = URI.create(id);

		logger.debug("got cancellation event from VC for session {}", sessionId);
		UpdateSessionInfoImpl session = sessionMap.get(sessionId);

		if (session.getState().equals(UpdateSessionState.CANCELLED)) {
			// Already cancelled.
			return;
		}

		// Cancel the session.
		diagnostics.increment("sessions.update.canceled", Unit.COUNTER);
		cancel(sessionId);
	}

	/**
	 * Tasks are created under the session id, so the same string addresses the task for progress,
	 * cancel and fail.
	 */
	private String getTaskId(URI sessionId) {
		// The task ID is the session ID.
		return sessionId.toString();
	}

	/**
	 * Check if the session is in one of the valid states and raise an
	 * IllegalUpdateSessionState exception if not.
	 */
	private UpdateSessionState checkState(Set<UpdateSessionState> validStates,
			UpdateSessionInfo session,
			String operation) {
		UpdateSessionState currentState = session.getState();
		if (!validStates.contains(currentState)) {
			throw new IllegalUpdateSessionStateException(operation, validStates,
					currentState, session.getErrorMessage());
		}
		return currentState;
	}

	@Override
	public void insertSession(URI sessionId, UpdateSessionInfoImpl session) {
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
	 * Relativizing returns the URI unchanged when baseUri is not a prefix, so an absolute source
	 * outside the base stays absolute and gives false. Example: "/lib1/item/x" against "/lib1"
	 * relativizes to "item/x", which is relative, so the result is true.
	 */
	private static boolean isChildOf(URI uri, URI baseUri) {
		return !baseUri.normalize().relativize(uri.normalize()).isAbsolute();
	}

	/**
	 * Drops everything from the last '/' on, e.g. "/lib1/item1/disk.vmdk" gives "/lib1/item1"; a
	 * string without '/' would make substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	private static URI getParentUri(URI uri) {
		// we assume there is a parent
		assert uri.toString().lastIndexOf('/') >= 0;
		return URI.create(uri.toString().substring(0, uri.toString().lastIndexOf('/')));
	}
}
