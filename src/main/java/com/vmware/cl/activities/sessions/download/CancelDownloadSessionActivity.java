/*
 * Single-phase activity that cancels a download session and finishes with no result. The session
 * URI given to the constructor is stored as the activity's entity ID, and phaseBegin reads it back
 * to call the service. A missing session is thrown as a vAPI NotFound error. A session in a state
 * that cannot be cancelled instead ends the activity with the converted exception.
 */
package com.vmware.cl.activities.sessions.download;

import com.vmware.cl.activities.sessions.download.converters.IllegalDownloadSessionStateExceptionConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.sessions.download.IllegalDownloadSessionStateException;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to cancel the download session.
 */
public class CancelDownloadSessionActivity extends SimpleActivity<Void> {

    /**
     * Injected by Spring, not by either constructor, so instances built through the
     * deserialization constructor still get their services.
     */
    @Autowired
    private DownloadSessionService   downloadSessionService;
    @Autowired
    private IllegalDownloadSessionStateExceptionConverter exceptionConverter;

    /**
     * Default constructor used for deserialization.
     */
    public CancelDownloadSessionActivity() {
    }

    /**
     * Constructs the activity to cancel the session with the given ID.
     *
     * @param sessionId
     *         the ID of the session to cancel
     */
    public CancelDownloadSessionActivity(URI sessionId) {
        // Each cancel gets a freshly generated handle; the session ID becomes the entity ID that
        // phaseBegin reads.
        super(ClsIdUtils.generateActivityHandle(), sessionId);
    }

    @Override
    public Phase phaseBegin() {
        try {
            this.downloadSessionService.cancel(getEntityIdAsUri());

            return finish();
        } catch (SessionNotFoundException e) {
            // A missing session is thrown out of the phase, while an illegal state at 206 is
            // passed to finish as the activity's failure.
            throw VapiErrorBuilder.build(
                             NotFound.class,
                             MessageKeys.download_session_not_found,
                             new Object[]{getEntityIdAsUri()});
        } catch (IllegalDownloadSessionStateException e) {
            return finish(this.exceptionConverter.convert(e));
        }
    }
}
