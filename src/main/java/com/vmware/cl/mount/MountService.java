/*
 * Declares asynchronous mounting and unmounting of a library's remote storage, returning futures,
 * plus synchronous checks of whether it is managed and mounted.
 */
package com.vmware.cl.mount;

import java.net.URI;
import java.util.concurrent.Future;

public interface MountService {

    /**
     * Failures surface only through the returned Future, so callers must wait on it to learn the
     * outcome.
     */
    Future<URI> mount(URI libraryId, URI remoteUri);

    Future<URI> mount(String libraryId, URI remoteUri, URI mountDir);

    Future<Void> umount(URI libraryId, URI remoteUri);

    Future<Void> umount(String libraryId, URI remoteUri, URI mountPoint);

    boolean isManagedByCls(URI libraryId, URI storageUri);

    boolean isMounted(URI libraryId);
}
