/*
 * Declares the lifecycle of an update session on a library item, with every later call keyed by
 * the session URI. create returns that URI asynchronously. Files are then added from an upload
 * endpoint, mapped from an existing source file, removed or replaced. The session ends through
 * commit, cancel, fail or delete. Session info is read either synchronously or in two steps: first
 * the transfer item states are fetched as a Future, then that list is passed to getSessionInfo or
 * populatePreviewInfo. keepAlive and renewLease act on the session lease.
 */
package com.vmware.cl.sessions.update;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.PreviewWarningInfo;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItemState;
import com.vmware.vapi.bindings.Structure;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

public interface UpdateSessionService {

   void init();

   /**
    * Starts a session.
    *
    * @param resolvedLibraryItemId
    *           The id of the library item.
    * @param contentVersion
    *           The current content version of the library item.
    * @param contentChanging
    *           Whether the content is going to be changed.
    * @param createLibraryItem
    *           Whether a new library item is going to be created.
    * @param updateWarningBehaviors
    *           Warnings' behaviors to be ignored or forced to be fixed.
    */
   ListenableFuture<URI> create(URI resolvedLibraryItemId,
            String contentVersion,
            boolean contentChanging,
            boolean createLibraryItem,
            List<WarningBehavior> updateWarningBehaviors);

   /**
    * Same as the documented create, but also names an update session type adapter; listSessions
    * filters by the same kind of name.
    */
   ListenableFuture<URI> create(URI resolvedLibraryItemId,
            String contentVersion,
            boolean contentChanging,
            boolean createLibraryItem,
            String updateSessionTypeAdapterName,
            List<WarningBehavior> updateWarningBehaviors);

   /**
    * The fullest addFile overload. The three below drop version and genNum, the link flags, or the
    * storage and optional flags, and what they use in their place is up to the implementation.
    */
   UpdateSessionFile addFile(URI updateSessionId,
            String updateFileName,
            Long usedByteSize,
            FileChecksum checksum,
            TransferEndpoint uploadEndpoint,
            Long version,
            Long genNum,
            boolean sendInLink,
            boolean sendOutLink,
            boolean keepInStorage,
            boolean isOptional);

   UpdateSessionFile addFile(URI updateSessionId,
            String updateFileName,
            Long usedByteSize,
            FileChecksum checksum,
            TransferEndpoint uploadEndpoint,
            Long version,
            Long genNum);

   UpdateSessionFile addFile(URI updateSessionId,
            String updateFileName,
            Long usedByteSize,
            FileChecksum checksum,
            TransferEndpoint uploadEndpoint,
            boolean keepInStorage,
            boolean isOptional);

   UpdateSessionFile addFile(URI updateSessionId,
            String updateFileName,
            Long usedByteSize,
            FileChecksum checksum,
            TransferEndpoint uploadEndpoint);

   /**
    * Unlike addFile, the content comes from an existing file referenced by sourceFile rather than
    * from an upload endpoint, and is stored under destinationName with both the new and the source
    * version.
    */
   UpdateSessionFile mapFile(URI updateSessionId,
            URI sourceFile,
            String destinationName,
            Long version,
            Long sourceVersion,
            Long genNum);

   void setTypeAdapterMetadata(URI updateSessionId,
            String metadata,
            Class<? extends Structure> metadataClass);

   void setItemVersionInfo(URI updateSessionId,
            ItemVersionSpec versionSpec);

   void removeFile(URI updateSessionId, String updateFileName);

   void replaceFiles(URI updateSessionId,
            FileVersionSpec versionSpec);

   UpdateSessionInfo getSessionInfoSynchronous(URI uSessionId);

   /**
    * The list this Future yields is the input that getSessionInfo and populatePreviewInfo expect,
    * so a caller can fetch the states once and pass them to both.
    */
   Future<List<TransferItemState>> getSessionItemStates(URI uSessionId);

   UpdateSessionInfo getSessionInfo(URI uSessionId, List<TransferItemState> transferItemStates);

   List<URI> listSessions(URI resolvedLibraryItemId, String updateSessionTypeAdapterName);

   /**
    * keepAlive takes an explicit lease length in seconds, whereas renewLease takes only the
    * session id.
    */
   void keepAlive(URI updateSessionId, int leaseSeconds);

   void renewLease(URI updateSessionId);

   void cancel(URI updateSessionId);

   void fail(URI updateSessionId, String errorMessage);

   /**
    * The AdapterResult argument has the type that validateTransfers yields asynchronously.
    */
   ListenableFuture<Void> commit(URI updateSessionId, AdapterResult commitResult);

   void delete(URI updateSessionId);

   ListenableFuture<AdapterResult> validateTransfers(URI updateSessionId);

   /**
    * Compares against the caller's beforeWarnings set and returns a set of PreviewWarningInfo.
    */
   Set<PreviewWarningInfo> getNotAckedWarnings(URI updateSessionId, Set<PreviewWarningInfo> beforeWarnings);

   ListenableFuture<PreviewInfo> populatePreviewInfo(URI uSessionId, List<TransferItemState> transferItemStates);

   void update(URI updateSessionId, List<WarningBehavior> warningBehaviours);
}
