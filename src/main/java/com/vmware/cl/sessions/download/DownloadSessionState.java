/*
 * Lists the three states that a download session's info can report through getState.
 */
package com.vmware.cl.sessions.download;

public enum DownloadSessionState {

    ACTIVE,

    CANCELLED,

    ERROR

}
