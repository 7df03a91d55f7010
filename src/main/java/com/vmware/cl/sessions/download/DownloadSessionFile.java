/*
 * Extends the session file contract with a transfer endpoint used to download that file.
 */
package com.vmware.cl.sessions.download;

import com.vmware.cl.sessions.SessionFile;
import com.vmware.transfer.TransferEndpoint;

public interface DownloadSessionFile extends SessionFile {

    TransferEndpoint getDownloadEndpoint();

}
