/*
 * Extends the public update session service with operations on UpdateSessionInfoImpl objects. It
 * covers looking up, inserting, removing and counting sessions by URI, recording transfer
 * progress, extending leases and cleaning session resources. tryLockLibraryItem reports through
 * its boolean whether the item was locked and is paired with unlockLibraryItem. It adds a cancel
 * overload that takes the id as a String.
 */
package com.vmware.cl.sessions.update.impl;

import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.transfer.TransferItemState;

import java.net.URI;
import java.util.List;

public interface InternalUpdateSessionService extends UpdateSessionService {

   void updateFileTransferProgress(UpdateSessionInfoImpl session, List<TransferItemState> subFiles);

   UpdateSessionInfoImpl getSession(URI updateSessionId);

   boolean tryLockLibraryItem(URI resolvedLibraryItemId);

   void unlockLibraryItem(URI resolvedLibraryItemId);

   void cleanUpdateSessionResources(UpdateSessionInfoImpl session);

   void extendLease(UpdateSessionInfoImpl session);

   void insertSession(URI updateSessionId, UpdateSessionInfoImpl internalUpdateSession);

   void removeSession(URI updateSessionId);

   int getSessionCount();

   void cancel(String updateSessionId);

   void failIfNotInErrorState(URI updateSessionId, String error);
}
