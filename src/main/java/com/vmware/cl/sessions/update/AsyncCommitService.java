/*
 * Declares a commit of an update session that completes asynchronously.
 */
package com.vmware.cl.sessions.update;

import com.google.common.util.concurrent.ListenableFuture;

import java.net.URI;

public interface AsyncCommitService {
   ListenableFuture<Void> waitForFilesAndCommit(URI updateSessionId);
}
