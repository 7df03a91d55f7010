/*
 * Two-phase activity that deletes a download session and finishes with no result. phaseBegin
 * starts the asynchronous delete for the session held as entity ID, and registers the returned
 * future. phaseDeleteResult waits on that future and finishes normally on success. On failure it
 * logs the error, throws NotFound when the cause is SessionNotFoundException, and otherwise ends
 * the activity with the unwrapped exception.
 */
package com.vmware.cl.activities.sessions.download;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to delete a session.
 */
public class DeleteDownloadSessionActivity extends SimpleActivity<Void> {
    private static final Logger logger = LoggerFactory.getLogger(DeleteDownloadSessionActivity.class);

    private static final DeleteDownloadSessionActivity PHASES = Phases.of(DeleteDownloadSessionActivity.class);
    /**
     * Key shared by the registration in phaseBegin and the lookup in phaseDeleteResult.
     */
    private static final String DELETE_SESSION_FUTURE = "delete-session-future";

    @Autowired
    private DownloadSessionService downloadSessionService;

    /**
     * Constructs this activity for serialization.
     */
    public DeleteDownloadSessionActivity() {
    }

    /**
     * Constructs this activity with the given ID of the session to be deleted.
     *
     * @param sessionId
     *         the ID of the session to be deleted
     */
    public DeleteDownloadSessionActivity(URI sessionId) {
        // The session ID is stored as entity ID, which both phases read back through
        // getEntityIdAsUri.
        super(ClsIdUtils.generateActivityHandle(), sessionId);
    }

    @Override
    public Phase phaseBegin() {
        URI sessionId = getEntityIdAsUri();

        registerFuture(DELETE_SESSION_FUTURE, downloadSessionService.delete(sessionId));
        return PHASES.phaseDeleteResult();
    }

    public Phase phaseDeleteResult() {
        try {
            // The future's value is ignored; only whether it failed matters. The service's failure
            // arrives as the cause of an ExecutionException.
            getFutureResult(DELETE_SESSION_FUTURE);
        } catch (ExecutionException e) {
            URI sessionId = getEntityIdAsUri();

            logger.error("Error deleting session {}", sessionId, e);
            // Only the direct cause is checked, so a SessionNotFoundException nested deeper falls
            // through to the generic failure path.
            if (e.getCause() instanceof SessionNotFoundException) {
                throw VapiErrorBuilder.build(NotFound.class, MessageKeys.download_session_not_found,
                        new Object[]{sessionId});
            }

            // Other failures are not thrown; the unwrapped exception is passed to finish as the
            // activity's failure.
            return finish(ExceptionUtils.unwrap(e));
        }

        return finish();
    }
}
