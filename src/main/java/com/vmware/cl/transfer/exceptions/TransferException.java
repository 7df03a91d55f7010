/*
 * Checked exception base that carries the URI of the transfer session it concerns. Each
 * constructor stores the id as given, and the expiry and failure subclasses pass it straight
 * through, so a catcher can read the session from any of them.
 */
package com.vmware.cl.transfer.exceptions;

import java.net.URI;

/***
 TransferException wraps checked exceptions in vCloud File Transfer Service  
 */
public class TransferException extends Exception {
    private static final long serialVersionUID = 1L;
    
    /** id of the failed transfer session */
    private final URI transferSessionId;

    /**
     * The id is stored unchecked and may be null; no message or cause is set.
     */
    public TransferException(final URI transferSessionId) {
        this.transferSessionId = transferSessionId;
    }

    public TransferException(final URI transferSessionId, final String message, final Throwable cause) {
        super(message, cause);
        this.transferSessionId = transferSessionId;
    }

    public TransferException(final URI transferSessionId,final String message) {
        super(message);
        this.transferSessionId = transferSessionId;
    }

    public TransferException(final URI transferSessionId,final Throwable cause) {
        super(cause);
        this.transferSessionId = transferSessionId;
    }

    /*
     * @return the transferSessionId
     */
    public URI getTransferSessionId() {
        return transferSessionId;
    }
}
