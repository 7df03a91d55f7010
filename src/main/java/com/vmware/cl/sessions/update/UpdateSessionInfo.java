/*
 * Read-only view of an update session: its state, the names of files to update and delete,
 * per-file lookup with an optional extended-name form, item type and metadata with its class,
 * error message, content version and change flag, preview information and warning behaviors;
 * setPreviewInfo is its only mutator.
 */
package com.vmware.cl.sessions.update;

import com.vmware.cl.sessions.SessionInfo;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.content.library.item.updatesession.WarningType;
import com.vmware.vapi.bindings.Structure;

import java.util.Map;
import java.util.Set;

public interface UpdateSessionInfo extends SessionInfo {

   UpdateSessionState getState();

   Set<String> getUpdateFileSet();

   Set<String> getDeleteFileSet();

   UpdateSessionFile getUpdateFile(String filename);

   UpdateSessionFile getUpdateFile(String filename, boolean extendedFileName);

   String getItemType();

   String getMetadata();

   Class<? extends Structure> getMetadataClass();

   String getErrorMessage();

   boolean isContentChanging();

   String getContentVersion();

   Map<String, UpdateSessionFile> getExtendedFileMap();

   void setPreviewInfo(PreviewInfo previewInfo);

   PreviewInfo getPreviewInfo();

   boolean isPreviewInfoReady();

   Map<WarningType, WarningBehavior> getWarningBehaviors();
}
