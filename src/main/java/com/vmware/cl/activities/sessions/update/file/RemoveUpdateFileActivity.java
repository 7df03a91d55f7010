/*
 * Removes one named file from an update session in a single phase, finishing with no value on
 * success or with a vAPI NotFound error when the session does not exist.
 */
package com.vmware.cl.activities.sessions.update.file;

import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

public class RemoveUpdateFileActivity extends SimpleActivity<Void> {

    @Autowired
    private UpdateSessionService updateSessionService;

    private String fileName;

    public RemoveUpdateFileActivity() {
    }

    /**
     * The session URI becomes the entity id read back in phaseBegin; the file name is kept in a
     * field because phaseBegin takes no arguments.
     */
    public RemoveUpdateFileActivity(final AsyncContext<Void> context, final URI sessionId,
            final String name) {
        super(ClsIdUtils.generateActivityHandle(), sessionId);
        this.fileName = name;
    }

    @Override
    public Phase phaseBegin() {
        URI sessionId = getEntityIdAsUri();

        try {
            updateSessionService.removeFile(sessionId, fileName);
        } catch (SessionNotFoundException e) {
            // A missing session finishes the activity with NotFound rather than throwing the error
            // out of the phase.
            return finish(new NotFound());
        }

        return finish();
    }

}
