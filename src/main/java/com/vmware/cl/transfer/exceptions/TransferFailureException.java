/*
 * Reports a session in which at least one file ended in ERROR, keeping a list of item states
 * beside the session id so callers can see each file's outcome. TransferMonitorImpl builds it from
 * the final poll's full item list and hands it out wrapped in an ExecutionException from get. The
 * same list is replayed to listeners that register after completion.
 */
package com.vmware.cl.transfer.exceptions;

import com.vmware.transfer.TransferItemState;

import java.net.URI;
import java.util.List;

/***
 Exception thrown from TransferFuture indicating a transfer failure
 */
public class TransferFailureException extends TransferException {
    private static final long serialVersionUID = 1L;

    /** State of the failed items (files) in the transfer session */
    private List<TransferItemState> transferItemsState;

    public TransferFailureException(final URI transferSessionId,final List<TransferItemState> transferItemsState,
            final String message, final Throwable cause) {
      super(transferSessionId,message, cause);
      // The list is kept by reference rather than copied, so later changes by its owner show
      // through the getter.
      this.transferItemsState = transferItemsState;
    }

    public TransferFailureException(final URI transferSessionId,final List<TransferItemState> transferItemsState,
            final String message) {
      super(transferSessionId,message);
      this.transferItemsState = transferItemsState;
    }

    public TransferFailureException(final URI transferSessionId,final List<TransferItemState> transferItemsState,
            final Throwable cause) {
      super(transferSessionId,cause);
      this.transferItemsState = transferItemsState;
    }

    public TransferFailureException(final URI transferSessionId,final List<TransferItemState> transferItemsState) {
        super(transferSessionId);
        this.transferItemsState = transferItemsState;
    }

    /*
     * @return the transferItemsState
     */
    public List<TransferItemState> getTransferItemsState() {
        // Returns the stored reference, which is null if the constructor was given null.
        return transferItemsState;
    }
}
