/*
 * Transient single-phase activity that returns one download session as a DownloadSessionModel. It
 * looks up the session info by the entity ID, converts it with DownloadSessionInfoConverter and
 * finishes with the converted model. A missing session becomes a vAPI NotFound error that carries
 * the requested ID.
 */
package com.vmware.cl.activities.sessions.download;

import com.vmware.cl.activities.sessions.download.converters.DownloadSessionInfoConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.download.DownloadSessionInfo;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to return the download session with a given ID.
 */
@TransientActivity
public class GetDownloadSessionActivity extends SimpleActivity<DownloadSessionModel> {

    @Autowired
    private DownloadSessionService downloadSessionService;
    @Autowired
    private DownloadSessionInfoConverter downloadSessionInfoConverter;

    /**
     * Default constructor used for deserialization.
     */
    public GetDownloadSessionActivity() {
    }

    /**
     * Constructs the activity to return download session with the given ID.
     *
     * @param sessionId
     *         the ID of the session to return
     */
    public GetDownloadSessionActivity(URI sessionId) {
        super(ClsIdUtils.generateActivityHandle(), sessionId);
    }

    @Override
    public Phase phaseBegin() {
        URI id = getEntityIdAsUri();

        // Declared outside the try so the conversion below can use it. The catch always throws, so
        // the variable is assigned whenever execution reaches the finish call.
        DownloadSessionInfo sessionInfo;
        try {
            sessionInfo = this.downloadSessionService.getSessionInfo(id);
        } catch (SessionNotFoundException e) {
            throw VapiErrorBuilder.build(
                             NotFound.class,
                             MessageKeys.download_session_not_found,
                             new Object[]{id});
        }

        // No null check is made here, so the converter receives exactly what getSessionInfo
        // returned.
        return finish(this.downloadSessionInfoConverter.convert(sessionInfo));
    }
}
