/*
 * Extends the public download-session service with operations on the live session objects:
 * inserting, removing, counting and fetching entries of the in-memory session map, applying
 * transfer progress, renewing leases, releasing transfer sessions, cancelling by string id and
 * marking a file's preparation as failed.
 */
package com.vmware.cl.sessions.download.impl;

import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.transfer.TransferItemState;

import java.net.URI;
import java.util.List;

/**
 * Download session operations used internally, in addition to {@link DownloadSessionService}.
 * See {@link DownloadSessionServiceImpl} for more details.
 */
public interface InternalDownloadSessionService extends DownloadSessionService {

   void updateFileTransferProgress(DownloadSessionInfoImpl session, List<TransferItemState> itemsState);

   void releaseTransferServiceSession(DownloadSessionInfoImpl session);

   DownloadSessionInfoImpl getSession(URI sessionId);

   void renewLease(DownloadSessionInfoImpl session);

   void insertSession(URI sessionId, DownloadSessionInfoImpl session);

   void removeSession(URI sessionId);

   int getSessionCount();

   void cancel(String id);

   void failFilePrepare(URI sessionId, String fileName, String reason);
}
