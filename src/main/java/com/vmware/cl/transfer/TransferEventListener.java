package com.vmware.cl.transfer;

import com.vmware.transfer.TransferItemState;

import java.net.URI;

/**
 * Listener for receiving transfer events from {@link TransferFuture}
 */
public interface TransferEventListener {

   /** Upon transfer of the file successfully completed
    * @param sessionId -- the id for the transfer session,
    * @param transferState -- status of the file transferred.
    * */
    void onFileSuccess(final URI sessionId, final TransferItemState transferState);

    /** Upon transfer of the file failed
     * @param sessionId -- the id for the transfer session,
     * @param transferState -- status of the file transferred, including error.
     * */
    void onFileFailure(final URI sessionId, final TransferItemState transferState);

    /** Upon progress on transfer is detected for a file
     * @param sessionId -- the id for the transfer session,
     * @param transferState -- status of the file transferred.
     * */
    void onFileProgress(final URI sessionId, final TransferItemState transferState);

    /** Upon transfer of all files in a transfer session have completed either successfully or unsuccessfully
     * */
    void onDone();
}
