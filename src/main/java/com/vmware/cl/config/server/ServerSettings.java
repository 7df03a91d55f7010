package com.vmware.cl.config.server;

import java.net.URI;

/**
 *
 * Abstraction for getting specific settings from the server.
 * 
 * Some of them are only resolveable on a specific backend, so they provide their own
 * implementation
 * 
 */
public interface ServerSettings {

    /**
     * @return the VCSP public URI
     */
    public URI getVcspPublicUri();

}
