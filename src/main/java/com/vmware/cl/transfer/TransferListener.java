package com.vmware.cl.transfer;

import com.vmware.transfer.TransferItemState;

import java.net.URI;
import java.util.List;

/**
 * Interface for transfer callback
 * Implementers should be internal only.
 */
public interface TransferListener {
    /**
     * Called when the items state in the transfer session has changed
     * @param transferSessionId The transfer ID that the listener asked to register
     * @param itemsState The current state of the items in the transfer session
     */
    void onTransferSessionUpdate(final URI transferSessionId, final List<TransferItemState> itemsState);
}
