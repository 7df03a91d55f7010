/*
 * Adds a download state, an error message and a direct storage access flag to the shared session
 * info.
 */
package com.vmware.cl.sessions.download;

import com.vmware.cl.sessions.SessionInfo;

public interface DownloadSessionInfo extends SessionInfo {

    DownloadSessionState getState();

    String getErrorMessage();

    boolean hasDirectStorageAccess();

}
