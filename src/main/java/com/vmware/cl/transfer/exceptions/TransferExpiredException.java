/*
 * Marks a session the monitor could no longer find: TransferMonitorImpl raises it with only the
 * session id when a poll yields no item states, and the other constructors add a message or cause.
 */
package com.vmware.cl.transfer.exceptions;

import java.net.URI;

public class TransferExpiredException extends TransferException {
    private static final long serialVersionUID = 1L;

    public TransferExpiredException(final URI transferSessionId,final String message, final Throwable cause) {
      super(transferSessionId,message, cause);
    }

    public TransferExpiredException(final URI transferSessionId,final String message) {
      super(transferSessionId,message);
    }

    public TransferExpiredException(final URI transferSessionId,final Throwable cause) {
      super(transferSessionId, cause);
    }

    public TransferExpiredException(final URI transferSessionId) {
        super(transferSessionId);
    }
}
