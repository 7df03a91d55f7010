/*
 * Adds a settable transfer endpoint to the shared session file base; it stays null until
 * setDownloadEndpoint is called.
 */
package com.vmware.cl.sessions.download.impl;

import com.vmware.cl.sessions.AbstractSessionFile;
import com.vmware.cl.sessions.download.DownloadSessionFile;
import com.vmware.transfer.TransferEndpoint;

public class DownloadSessionFileImpl extends AbstractSessionFile implements DownloadSessionFile {

    private TransferEndpoint downloadEndpoint;

    @Override
    public TransferEndpoint getDownloadEndpoint() {
        return downloadEndpoint;
    }

    public void setDownloadEndpoint(TransferEndpoint downloadEndpoint) {
        this.downloadEndpoint = downloadEndpoint;
    }
}
