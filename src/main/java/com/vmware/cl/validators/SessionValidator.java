package com.vmware.cl.validators;

import com.vmware.cl.impl.MessageKeys;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is used do the common capabilities for Session validations.
 */
@Component
public class SessionValidator {

    @Autowired
    private GeneralValidator generalValidator;

    /**
     * Checks if the UpdateSession id is valid.
     *
     * @param updateSessionId
     *         encoded update session id
     * @return decoded update session uri
     */
    public URI checkUpdateSession(String updateSessionId) {
        // Session ids go through checkIdAndStripServerGuid rather than checkId, and each session
        // kind passes its own not-found message key.
        return generalValidator.checkIdAndStripServerGuid(updateSessionId,
                MessageKeys.update_session_not_found);
    }

    /**
     * Checks if the DownloadSession id is valid.
     *
     * @param downloadSessionId encoded download session id
     * @return decoded download session uri
     */
    public URI checkDownloadSession(String downloadSessionId) {
        return generalValidator.checkIdAndStripServerGuid(downloadSessionId,
                MessageKeys.download_session_not_found);
    }
}
