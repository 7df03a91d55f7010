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
 * Activity to renew the keep alive time of the download session.
 */
public class KeepAliveDownloadSessionActivity extends SimpleActivity<Void> {

    @Autowired
    private DownloadSessionService downloadSessionService;
    @Autowired
    private IllegalDownloadSessionStateExceptionConverter exceptionConverter;
    /**
     * Null when the client reported no progress.
     */
    private Long progress;

    /**
     * Default constructor used for deserialization.
     */
    public KeepAliveDownloadSessionActivity() {
    }

    /**
     * Constructs the activity to renew the download session with the given ID.
     *
     * @param sessionId
     *         the ID of the session to renew
     * @param progress
     *         the download progress of the file
     */
    public KeepAliveDownloadSessionActivity(URI sessionId, Long progress) {
        // The session ID becomes the entity ID read back in phaseBegin; the handle is freshly
        // generated.
        super(ClsIdUtils.generateActivityHandle(), sessionId);
        this.progress = progress;
    }

    @Override
    public Phase phaseBegin() {
        try {
            // A null progress is sent to the service as 0.
            int clientProgress = this.progress == null ? 0 : this.progress.intValue();
            // An unknown session is thrown as NotFound; a session-state conflict ends the activity
            // with the converted error as its result, so the finish() below runs only after a
            // successful renew.
            this.downloadSessionService.renew(getEntityIdAsUri(), clientProgress);
        } catch (SessionNotFoundException e) {
            throw VapiErrorBuilder.build(
                    NotFound.class,
                    MessageKeys.download_session_not_found,
                    new Object[]{getEntityIdAsUri()});
        } catch (IllegalDownloadSessionStateException e) {
            return finish(this.exceptionConverter.convert(e));
        }

        return finish();
    }
}
