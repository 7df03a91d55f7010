/*
 * Declares the operations on download sessions, most of them addressed by a session URI. Creating
 * a session, preparing a file and deleting a session return futures, while the lookups of files,
 * session info and session lists return their results directly. Renew, cancel and fail return
 * nothing, and init takes no arguments.
 */
package com.vmware.cl.sessions.download;

import com.google.common.util.concurrent.ListenableFuture;

import java.net.URI;
import java.util.Collection;
import java.util.List;

public interface DownloadSessionService {

    void init();

    ListenableFuture<URI> create(URI id, String clientEndpoint, boolean udtEnabled,
            boolean useSimpleProtocol);

    ListenableFuture<Void> prepareFile(URI id, String name, boolean udtEnabled,
            boolean useSimpleProtocol);

    DownloadSessionFile getFile(URI sessionId, String fileName);

    Collection<DownloadSessionFile> getFiles(URI sessionId);

    DownloadSessionInfo getSessionInfo(URI sessionId);

    List<URI> listSessions(URI location, String order);

    void renew(URI id, int deadline);

    void cancel(URI id);

    void fail(URI id, String errorMessage);

    ListenableFuture<Void> delete(URI id);

}
