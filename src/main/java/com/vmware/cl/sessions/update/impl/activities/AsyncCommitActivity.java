/*
 * Drives an update session from waiting on file transfers through validation to commit, as a chain
 * of phases in a cancelable activity. Each step starts an asynchronous call on the update session
 * service and registers the future under a string key. It then returns the next phase, which reads
 * that future by the same key: item states, transfer check, validation, final item states, commit.
 * The transfer check loops with a one-second delay while any file is still moving. The validation
 * result is held in a field between phases. Errors fail the session and finish the activity, and
 * missing files reported by validation are added to the session before polling restarts.
 */
package com.vmware.cl.sessions.update.impl.activities;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.update.IllegalUpdateSessionStateException;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.sessions.update.UpdateSessionState;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.cl.typeadapter.InvalidFile;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.utils.sessions.UpdateSessionUtils;
import com.vmware.cl.utils.transfer.TransferUtils;
import com.vmware.content.library.item.FileTypes;
import com.vmware.content.library.item.updatesession.PreviewWarningInfo;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.UriUtils;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Long running activity to periodically check the state of transfer items and fire the commit to
 * adapter asynchronously when files are ready transferring/validation.
 */
@TransientActivity
public class AsyncCommitActivity extends SimpleActivity<Void> {
    private static final Logger logger = LoggerFactory.getLogger(AsyncCommitActivity.class);

    /**
     * Used only to name the phase to return next, as in PHASES.phaseValidateTransfers(), so each
     * phase method hands control on instead of calling the next one directly.
     */
    private static final AsyncCommitActivity PHASES = Phases.of(AsyncCommitActivity.class);

    /**
     * Keys pairing registerFuture calls with the getFutureResult or getUncheckedFutureResult call
     * in the following phase; a phase must read the same key its predecessor registered.
     */
    private static final String GET_ITEM_STATES_FUTURE = "get-item-states-future";
    private static final String GET_FINAL_ITEM_STATES_FUTURE = "get-final-item-states-future";
    private static final String VALIDATE_FUTURE = "validate-future";
    private static final String COMMIT_FUTURE = "commit-future";
    /**
     * Progress fractions: 0.03 at start plus up to 0.92 for transfers, so transfers end at 0.95
     * (95%), and the last 5% is set only when the commit is started.
     */
    private static final double ACTIVITY_BEGIN_PROGRESS = 0.03;
    private static final double TOTAL_TRANSFER_PROGRESS = 0.92;
    private static final double OVF_TRANSFER_PROGRESS = 0.05;
    /**
     * 0.92 - 0.05 = 0.87, the share left for the non-ovf files of an ovf item once the ovf file
     * counts as complete.
     */
    private static final double REST_OF_THE_TRANSFER_PROGRESS = TOTAL_TRANSFER_PROGRESS - OVF_TRANSFER_PROGRESS;
    /**
     * 1000 ms pause before polling item states again, used both while transfers run and after
     * missing files are added.
     */
    private static final long TS_CHECK_DELAY_MS = TimeUnit.SECONDS.toMillis(1);

    @Autowired
    private UpdateSessionService updateSessionService;

    @Autowired
    private FeatureManager featureManager;

    /**
     * Set by phaseGetValidationResult and read by handleValidationResults; it is null until
     * validation has succeeded, hence the requireNonNull there.
     */
    private AdapterResult adapterResult;

    public AsyncCommitActivity() {
    }

    public AsyncCommitActivity(URI sessionId) {
        // The activity handle is built from the session id with an "async-commit-" prefix, and the
        // session id becomes the entity id that every phase reads back through getEntityIdAsUri.
        super(ClsIdUtils.generateUniqueActivityHandle("async-commit-" + sessionId),
                sessionId);
    }

    @Override
    public boolean isCancelable() {
        return true;
    }

    @Override
    public Phase phaseBegin() {
        // Reports 3% (0.03 * 100) as keep-alive progress before the first item-state request is
        // made.
        updateSessionService.keepAlive(getEntityIdAsUri(), (int) (ACTIVITY_BEGIN_PROGRESS * 100));
        return callPhaseRequestItemStates(getEntityIdAsUri());
    }

    /**
     * Shared by the first round, each polling retry and the missing-file loop, so every pass
     * through phaseValidateTransfers reads a fresh item-state future.
     */
    private Phase callPhaseRequestItemStates(final URI sessionId) {
        Future<List<TransferItemState>> itemStatesCallback =
                updateSessionService.getSessionItemStates(sessionId);
        registerFuture(GET_ITEM_STATES_FUTURE, itemStatesCallback);
        return PHASES.phaseValidateTransfers();
    }

    @SuppressWarnings({"unchecked", "null"})
    public Phase phaseValidateTransfers() {
        URI sessionId = getEntityIdAsUri();
        List<TransferItemState> itemStates =
                (List<TransferItemState>) getUncheckedFutureResult(GET_ITEM_STATES_FUTURE);
        UpdateSessionInfo session;

        // A null item-state result falls back to loading session info synchronously, so the loop
        // below always has a session to inspect.
        if (itemStates != null) {
            session = updateSessionService.getSessionInfo(sessionId, itemStates);
        } else {
            session = updateSessionService.getSessionInfoSynchronous(sessionId);
        }

        // Throws CancellationException and ends the phase only if the session itself could be
        // cancelled; otherwise processing continues.
        cancelIfRequested(sessionId);

        // check the states of all the files, finish with an error if any transfer failed
        for (String sessionFileName : session.getUpdateFileSet()) {
            UpdateSessionFile sessionFile = session.getUpdateFile(sessionFileName);
            // fail if client is uploading
            if (sessionFile.getUploadEndpoint() != null) {
                // Finishes with an error without calling failUpdateSession, so the session state
                // is left as it is.
                return finish(
                        new IllegalStateException("Some of the files "
                                + "are being pushed by the client : " + sessionFileName));
            }
            TransferStatus sourceStatus = sessionFile.getTransferStatus();
            TransferStatus targetStatus = sessionFile.getTargetTransferStatus();

            // Source errors are checked before target errors, so a file failing on both sides is
            // reported with its source endpoint.
            if (TransferStatus.ERROR.equals(sourceStatus)) {
                InternalServerError ex = VapiErrorBuilder.build(
                        InternalServerError.class,
                        MessageKeys.error_while_transferring_from,
                        sessionFile.getName(),
                        sessionFile.getSourceEndpoint().getUri(),
                        sessionFile.getTransferError().getMessage());
                failUpdateSession(session, ex);

                return finish(ex);
            } else if (TransferStatus.ERROR == targetStatus) {
                InternalServerError ex = VapiErrorBuilder.build(
                        InternalServerError.class,
                        MessageKeys.error_while_transferring_to,
                        sessionFile.getName(),
                        sessionFile.getTargetEndpoint().getUri(),
                        UpdateSessionUtils.getAllTargetErrorMessages(sessionFile));
                failUpdateSession(session, ex);

                return finish(ex);
            } else if (TransferUtils.isInProgress(sourceStatus)
                    || TransferUtils.isInProgress(targetStatus)) {
                // Progress is reported on every polling round, so keep-alive is refreshed while
                // transfers run.
                updateProgress(session);
                logger.debug("files {} not transferred fully, checking state again in {} ms",
                        session.getUpdateFileSet(), TS_CHECK_DELAY_MS);
                return callPhaseRequestItemStates(getEntityIdAsUri()).delayInMs(TS_CHECK_DELAY_MS);
            } else {
                // Any other status combination is expected to be DONE on both sides; these asserts
                // check it only when Java assertions are enabled.
                assert TransferStatus.DONE.equals(sourceStatus);
                assert TransferStatus.DONE.equals(targetStatus);
            }
        }

        logger.debug("session {} files are all received, proceeding to validation", sessionId);
        updateProgress(session);

        // Validation runs asynchronously; its outcome is read in phaseGetValidationResult.
        Future<AdapterResult> validationCallback = updateSessionService.validateTransfers(sessionId);
        registerFuture(VALIDATE_FUTURE, validationCallback);
        return PHASES.phaseGetValidationResult();
    }

    private void failUpdateSession(UpdateSessionInfo session, InternalServerError ex) {
        // The session is failed only from ACTIVE or COMMIT_REQUESTED, so a session already in
        // another state is not changed here.
        if (UpdateSessionState.ACTIVE == session.getState()
                || UpdateSessionState.COMMIT_REQUESTED == session.getState()) {
            updateSessionService.fail(session.getId(), ex.getMessage());
        }
    }

    private Long getFileSizeOrNull(UpdateSessionFile sessionFile) {
        Long actualSize = sessionFile.getActualSizeInBytes();
        Long expectedSize = sessionFile.getExpectedSize();
        if (actualSize == null && expectedSize == null) {
            return null;
        } else {
            // Actual size wins over expected size; for example, actual null and expected 500 gives
            // 500, and null is returned only when both are unknown.
            return actualSize == null ? expectedSize : actualSize;
        }
    }

    /**
     * Calculate and report the transfer progress of the session. Progress starts at
     * ACTIVITY_BEGIN_PROGRESS. For library items of type ovf, the ovf file counts as
     * OVF_TRANSFER_PROGRESS and the rest of the transfer as REST_OF_THE_TRANSFER_PROGRESS
     * of the total progress. All the other library item types count the entire transfer
     * as TOTAL_TRANSFER_PROGRESS of the total progress.
     *
     * @param session The update session for which the progress needs to be calculated.
     */
    private void updateProgress(UpdateSessionInfo session) {
        double transferProgress = getSessionTransferProgress(session);
        double progress = 0.0;
        Set<String> sessionFiles = session.getExtendedFileMap().keySet();
        // Example for an ovf item with three files and transfer progress 0.5: 0.03 + 0.05 + 0.87 *
        // 0.5 = 0.515, so 51%; a lone ovf file at 0.5 gives 0.03 + 0.025 = 0.055, so 5%.
        if ("ovf".equals(session.getItemType())) {
            if (sessionFiles.size() == 1) {
                progress = ACTIVITY_BEGIN_PROGRESS + (OVF_TRANSFER_PROGRESS * transferProgress);
            } else {
                progress = (ACTIVITY_BEGIN_PROGRESS + OVF_TRANSFER_PROGRESS)
                        + (REST_OF_THE_TRANSFER_PROGRESS * transferProgress);
            }
        } else {
            // Example for a non-ovf item at 0.5: 0.03 + 0.92 * 0.5 = 0.49, so 49%.
            progress = ACTIVITY_BEGIN_PROGRESS + (TOTAL_TRANSFER_PROGRESS * transferProgress);
        }
        // The cast truncates, so 0.515 becomes 51 rather than 52.
        int progressPercent = (int) (progress * 100);
        updateSessionService.keepAlive(session.getId(), progressPercent);
        setProgress(progressPercent);
        logger.debug("Transferring files {}, {}% complete", sessionFiles, progressPercent);
    }

    private double getSessionTransferProgress(UpdateSessionInfo session) {
        // Here denominator is the sum of file sizes and numerator is the sum of transferred bytes.
        // Get the sum of sizes of all the files in the session (not only the completed ones).
        boolean isSizeKnown = true;
        long totalBytes = 0;
        long bytesTransferred = 0;
        for (String sessionFileName : session.getUpdateFileSet()) {
            UpdateSessionFile sessionFile = session.getUpdateFile(sessionFileName);
            Long fileSizeOrNull = getFileSizeOrNull(sessionFile);
            // One file of unknown size switches the whole session to the file-count measure; the
            // byte sums are then not used.
            if (fileSizeOrNull == null) {
                // If file size of some file is not known, then just calculate the progress
                // by number of transferred files.
                isSizeKnown = false;
            } else {
                totalBytes += fileSizeOrNull;
            }
            bytesTransferred += sessionFile.getBytesReceived();
        }
        if (isSizeKnown) {
            // Example: sizes 400 and 600 with 300 bytes received in total gives 300 / 1000 = 0.3.
            return (double) bytesTransferred / totalBytes;
        } else {
            return getSessionTransferProgressByFileCount(session);
        }
    }

    /**
     * Measures progress as the fraction of files whose target status is DONE, taken over the
     * extended file map rather than the update file set used elsewhere.
     */
    private double getSessionTransferProgressByFileCount(UpdateSessionInfo session) {
        int fileCount = 0;
        int doneFileCount = 0;
        Map<String, UpdateSessionFile> sessionFiles = session.getExtendedFileMap();
        for (String fileName : sessionFiles.keySet()) {
            UpdateSessionFile sessionFile = sessionFiles.get(fileName);
            // If item type is ovf, then exclude the ovf file
            if ("ovf".equals(session.getItemType())
                    && fileName.endsWith(".ovf")) {
                // For ovf items, files ending in ".ovf" are left out of both counts; for example,
                // one ovf plus four other files with one done gives 1 / 4 = 0.25.
                continue;
            }
            if (TransferStatus.DONE.equals(sessionFile.getTargetTransferStatus())) {
                doneFileCount++;
            }
            fileCount++;
        }
        // Returns 0.0 when no file is counted, which avoids dividing by zero.
        return fileCount == 0 ? 0.0 : ((double) doneFileCount / (double) fileCount);
    }

    public Phase phaseGetValidationResult() {
        final URI sessionId = getEntityIdAsUri();
        try {
            adapterResult = (AdapterResult) getFutureResult(VALIDATE_FUTURE);
        } catch (ExecutionException e) {
            // The cause inside the ExecutionException is what gets reported, both as the session
            // failure message and as the activity error.
            Throwable ex = ExceptionUtils.unwrap(e);
            try {
                updateSessionService.fail(sessionId, ex.getMessage());
            } catch (IllegalStateException ise) {
                logger.debug("ignoring concurrent change to session {}, error {}", sessionId,
                        ise.getMessage());
            }

            return finish(ex);
        }

        // Item states are fetched again after validation so handleValidationResults works on
        // current session data.
        return getFinalItemStates();
    }

    private Phase getFinalItemStates() {
        final URI sessionId = getEntityIdAsUri();
        Future<List<TransferItemState>> itemStatesCallback =
                updateSessionService.getSessionItemStates(sessionId);
        registerFuture(GET_FINAL_ITEM_STATES_FUTURE, itemStatesCallback);
        return PHASES.phaseGetFinalItemStateResult();
    }

    @SuppressWarnings("unchecked")
    public Phase phaseGetFinalItemStateResult() {
        List<TransferItemState> itemStates =
                (List<TransferItemState>) getUncheckedFutureResult(GET_FINAL_ITEM_STATES_FUTURE);
        return handleValidationResults(itemStates);
    }

    /*
     * confirm if we really have all the valid files, otherwise try to fetch the missing files
     * and recheck again
     */
    @SuppressWarnings("null")
    private Phase handleValidationResults(List<TransferItemState> itemStates) {
        // The checks run in a fixed order: invalid files fail the session, then unacknowledged
        // warnings fail it with InvalidArgument, then missing files restart polling, and only then
        // is the commit started.
        final URI sessionId = getEntityIdAsUri();
        UpdateSessionInfo session;
        if (itemStates != null) {
            session = updateSessionService.getSessionInfo(sessionId, itemStates);
        } else {
            session = updateSessionService.getSessionInfoSynchronous(sessionId);
        }
        cancelIfRequested(sessionId);

        final Set<PreviewWarningInfo> notAckedWarnings = updateSessionService.getNotAckedWarnings(
                sessionId, Objects.requireNonNull(adapterResult).getAckRequiredWarnings());
        if (adapterResult.getInvalidFiles().size() > 0) {
            InternalServerError ex = VapiErrorBuilder.build(
                    InternalServerError.class,
                    MessageKeys.invalid_session_files_post_transfer,
                    generateErrorMessageForInvalidFiles(adapterResult.getInvalidFiles()));
            updateSessionService.fail(sessionId, ex.getMessage());

            return finish(ex);
        } else if (!notAckedWarnings.isEmpty()) {
            final String errMsg = UpdateSessionUtils.getErrMsgForNotAckedWarnings(notAckedWarnings);
            logger.error("There are some warnings '{}' not acknowledged by clients for session {}, "
                                 + "fail the async commission.",
                         errMsg,
                         sessionId);
            InvalidArgument ex = VapiErrorBuilder.build(
                    InvalidArgument.class,
                    MessageKeys.warnings_not_acked,
                    sessionId,
                    errMsg);
            updateSessionService.fail(sessionId, ex.getMessage());

            return finish(ex);
        } else if (adapterResult.getMissingFiles().size() > 0) {
            // New files are added and polling restarts, so they go through transfer, validation
            // and this check again before any commit.
            addMissingFilesToSession(session, adapterResult.getMissingFiles());
            return callPhaseRequestItemStates(sessionId).delayInMs(TS_CHECK_DELAY_MS);
        } else {
            logger.debug("all files have been received for session {},"
                    + " committing the session on behalf of the client", sessionId);
            // Progress jumps from at most 95% straight to 100% once the commit is started.
            updateSessionService.keepAlive(sessionId, 100);
            setProgress(100);
            AdapterResult transferValidationResult = null;
            // The validation result is passed to commit only when OVA_SUPPORT is enabled;
            // otherwise commit receives null.
            if (featureManager.isEnabled(Feature.OVA_SUPPORT)) {
                transferValidationResult = adapterResult;
            }
            Future<?> commitFuture = updateSessionService.commit(sessionId, transferValidationResult);
            registerFuture(COMMIT_FUTURE, commitFuture);
            return PHASES.phaseHandleCommitResult();
        }
    }

    private void addMissingFilesToSession(UpdateSessionInfo session,
            List<FileTypes.Info> missingFiles) {
        // Takes the first entry of the update file set; iterator().next() throws
        // NoSuchElementException if that set is empty.
        String firstFile = session.getUpdateFileSet().iterator().next();
        UpdateSessionFile sessionFile = session.getUpdateFile(firstFile);
        // use the source url of the first file to determine the location of the missing
        // files
        TransferEndpoint firstSourceEndpoint = sessionFile.getSourceEndpoint();
        logger.debug("using source {} to determine the location of the missing files",
                firstSourceEndpoint);

        for (FileTypes.Info missingFile : missingFiles) {
            TransferEndpoint endpoint = buildSourceUrl(firstSourceEndpoint, missingFile.getName());
            logger.debug(
                    "automatically adding source {} to session {} to transfer missing file {}",
                    endpoint.getUri(), session.getId(), missingFile.getName());
            // Each missing file is added with only a name and a source endpoint; the two middle
            // arguments are passed as null.
            updateSessionService.addFile(session.getId(),
                                         missingFile.getName(),
                                         null,
                                         null,
                                         endpoint);
        }
    }

    public Phase phaseHandleCommitResult() {
        final URI sessionId = getEntityIdAsUri();
        try {
            // The commit result value is discarded; only success or an ExecutionException matters.
            getFutureResult(COMMIT_FUTURE);
            return finish();
        } catch (ExecutionException e) {
            // The throwable after the last placeholder is logged by SLF4J as the exception, with
            // its stack trace.
            logger.debug("commit of session {} failed.", sessionId,
                    ExceptionUtils.unwrap(e));
            return finish(ExceptionUtils.unwrap(e));
        }
    }

    private String generateErrorMessageForInvalidFiles(
            Map<String, InvalidFile> invalidFiles) {
        StringBuilder sb = new StringBuilder();
        for (InvalidFile invalidFile : invalidFiles.values()) {
            // Produces one line per invalid file, for example "  disk1.vmdk:bad checksum\r\n", in
            // the iteration order of the map's values.
            sb.append("  " + invalidFile.getFileName()).append(":").append(
                    invalidFile.getReason()).append("\r\n");
        }
        return sb.toString();
    }

    private TransferEndpoint buildSourceUrl(TransferEndpoint existingFileEndpoint, String name) {
        // Copies cookies, credentials, thumbprint data and the POST flag from the existing
        // endpoint, so the missing file is fetched with the same access settings; only the URI
        // differs.
        TransferEndpoint endpoint = new TransferEndpoint();
        endpoint.setCookies(existingFileEndpoint.getCookies());
        endpoint.setPassword(existingFileEndpoint.getPassword());
        endpoint.setSslCertificateThumbprint(existingFileEndpoint.getSslCertificateThumbprint());
        endpoint.setThumbprintAlgorithm(existingFileEndpoint.getThumbprintAlgorithm());
        endpoint.setUseHttpPost(existingFileEndpoint.getUseHttpPost());
        endpoint.setUserName(existingFileEndpoint.getUserName());
        endpoint.setUri(getUriForFile(existingFileEndpoint.getUri(), name));
        return endpoint;
    }

    /**
     * Verifies feature support and resolves file uri relative to existing file uri
     * @param existingFileUri source existing file uri
     * @param fileName file name
     * @return URI to the file
     */
    private URI getUriForFile(URI existingFileUri, String fileName) {
        if (featureManager.isEnabled(Feature.OVA_SUPPORT)) {
            return UriUtils.resolveSiblingUriPath(existingFileUri, fileName);
        }
        return existingFileUri.resolve(fileName);
    }

    private void cancelIfRequested(final URI sessionId) {
        if (isCanceled()) {
            logger.debug("AsyncCommitActivity cancelled, try to cancel the update session if possible.");
            try {
                // CancellationException is unchecked and is thrown only after cancel has
                // succeeded; it propagates out of the calling phase.
                updateSessionService.cancel(sessionId);
                throw new CancellationException();
            } catch (IllegalUpdateSessionStateException ex) {
                // If the session cannot be cancelled, only a warning is logged, and the calling
                // phase goes on as if no cancel had been requested.
                logger.warn("Update session {} is not cancellable at this point.", sessionId);
            }
        }
    }
}
