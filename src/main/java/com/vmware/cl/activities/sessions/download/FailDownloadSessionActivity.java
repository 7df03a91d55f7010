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
 * The activity to mark a download session as failed.
 */
public class FailDownloadSessionActivity extends SimpleActivity<Void> {

    @Autowired
    private DownloadSessionService downloadSessionService;
    @Autowired
    private IllegalDownloadSessionStateExceptionConverter exceptionConverter;

    /**
     * Passed unchanged to the service; only the full constructor sets it.
     */
    private String message;

    /**
     * Default constructor used for deserialization.
     */
    public FailDownloadSessionActivity() {
    }

    /**
     * Constructs the activity to mark as failed the session with the given ID.
     *
     * @param sessionId
     *         the ID of the session to mark as failed
     * @param message
     *         the failure message
     */
    public FailDownloadSessionActivity(URI sessionId, String message) {
        // The session ID becomes the entity ID read back in phaseBegin; the handle is freshly
        // generated.
        super(ClsIdUtils.generateActivityHandle(), sessionId);
        this.message = message;
    }

    @Override
    public Phase phaseBegin() {
        try {
            // Runs synchronously in one phase. An unknown session is thrown as NotFound; a
            // session-state conflict ends the activity with the converted error as its result
            // rather than throwing.
            this.downloadSessionService.fail(getEntityIdAsUri(), this.message);

            return finish();
        } catch (SessionNotFoundException e) {
            throw VapiErrorBuilder.build(
                    NotFound.class,
                    MessageKeys.download_session_not_found,
                    new Object[]{getEntityIdAsUri()});
        } catch (IllegalDownloadSessionStateException e) {
            return finish(this.exceptionConverter.convert(e));
        }
    }
}
