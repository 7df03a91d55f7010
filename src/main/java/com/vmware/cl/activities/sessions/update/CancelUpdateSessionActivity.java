package com.vmware.cl.activities.sessions.update;

import com.vmware.cl.activities.sessions.update.converters.IllegalUpdateSessionStateExceptionConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.IllegalUpdateSessionStateException;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>Provides functionality for cancelling an update session. <br/>
 * Calls {@link UpdateSessionService#cancel} for cancelling the session.<br/>
 * If the session does not exist or is not in a valid state, error is returned.
 * </p>
 */
public class CancelUpdateSessionActivity extends SimpleActivity<Void> {

    @Autowired
    private UpdateSessionService updateSessionService;
    @Autowired
    private IllegalUpdateSessionStateExceptionConverter exceptionConverter;

    /**
     * The no-argument constructor sets no entity id, so phaseBegin needs an instance built with a
     * session id.
     */
    public CancelUpdateSessionActivity() {}

    public CancelUpdateSessionActivity(URI sessionId) {
        // The session id becomes the entity id, which phaseBegin reads back with getEntityIdAsUri.
        super(ClsIdUtils.generateActivityHandle(), sessionId);
    }

    /**
     * Calls {@link UpdateSessionService#cancel} which will make the cancel and handle the errors.
     */
    public Phase phaseBegin() {
        URI sessionId = getEntityIdAsUri();
        try {
            updateSessionService.cancel(sessionId);
        } catch (SessionNotFoundException e) {
            // A missing session is thrown as a vAPI NotFound. An illegal state instead finishes
            // the activity with the converted error.
            throw VapiErrorBuilder.build(NotFound.class, MessageKeys.update_session_not_found, sessionId);
        } catch (IllegalUpdateSessionStateException e) {
            return finish(exceptionConverter.convert(e));
        }
        return finish();
    }

}
