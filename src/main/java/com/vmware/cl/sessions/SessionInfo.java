/*
 * Read-only contract for a session's ids, library item content version, client and server
 * progress, expiration date, user id, existing files and task flag.
 */
package com.vmware.cl.sessions;

import java.net.URI;
import java.util.Date;
import java.util.List;

public interface SessionInfo {
   URI getId();

   URI getLibraryItemId();

   URI getLibraryItemVersionId();

   URI getLibraryId();

   long getLibraryItemContentVersion();


   int getClientProgress();

   int getServerProgress();

   Date getExpirationDate();

   String getUserId();

   List<String> getExistingFiles();

   boolean isTaskEnabled();
}
