package com.vmware.cl.transfer;

import java.net.URI;

/**
 * Interface for registering callback for transfer session updates
 */
public interface TransferTracker {
    /**
     * Register a listener for a given transfer session id
     * @param listener The listener to register
     */
    void register(final URI transferSessionId, final TransferListener listener);
    
    /**
     * Unregister a listener for a given transfer session id
     */
    void unregister(final URI transferSessionId);
}
