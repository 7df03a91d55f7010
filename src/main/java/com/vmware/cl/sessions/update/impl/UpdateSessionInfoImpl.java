/*
 * Keeps the mutable state of one library item update session: its files keyed by name, names
 * marked for deletion, optional files, item metadata, error text, version data, preview result and
 * warning behaviors. Files are registered through the add methods and read back through read-only
 * views or name lookups. When the OVA flag given at construction is on, the extended views and the
 * sub-file lookup replace or search each file's sub-files. When the flag is off, they work on
 * top-level files alone, and warning behavior updates are ignored.
 */
package com.vmware.cl.sessions.update.impl;

import com.vmware.cl.sessions.AbstractSessionInfo;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.UpdateSessionState;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.content.library.item.updatesession.WarningType;
import com.vmware.vapi.bindings.Structure;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used to track update session properties and files.
 */
public class UpdateSessionInfoImpl extends AbstractSessionInfo implements UpdateSessionInfo {

   private UpdateSessionState state;
   /**
    * Top-level session files keyed by their own name; a ConcurrentHashMap rejects null keys, so a
    * file without a name cannot be stored here.
    */
   private Map<String, UpdateSessionFileImpl> files = new ConcurrentHashMap<>();
   /**
    * Names marked for deletion; adding the same name twice keeps a single entry.
    */
   private Set<String> filesToDelete = new HashSet<>();
   private URI transferSessionId;
   private String itemType;
   private String metadata;
   private Class<? extends Structure> metadataClass;
   private String errorMessage;
   private boolean isContentChanging;
   private String contentVersion;

   /**
    * Starts as an empty spec rather than null, so getItemVersionInfo returns an object until a
    * null is passed to setItemVersionInfo.
    */
   private ItemVersionSpec newVersionInfo = new ItemVersionSpec();

   /**
    * Fixed at construction; it decides whether sub-files are expanded and searched and whether
    * warning behaviors are recorded.
    */
   private boolean isOvaSupportEnabled;
   private Map<String, UpdateSessionFileImpl> optionalFiles = new ConcurrentHashMap<>();

   private PreviewInfo previewInfo;
   /**
    * Starts as the immutable empty map and is swapped for a concurrent map by the first non-empty
    * update.
    */
   private Map<WarningType, WarningBehavior> warningBehaviorMap = Collections.emptyMap();

   /**
    * A new session is being created.
    *
    * @param isOvaSupportEnabled whether sub-files of session files are taken into account
    */
   public UpdateSessionInfoImpl(boolean isOvaSupportEnabled) {
      this.isOvaSupportEnabled = isOvaSupportEnabled;
   }

   @Override
   public UpdateSessionState getState() {
      return state;
   }

   public void setState(UpdateSessionState state) {
      this.state = state;
   }

   public URI getTransferSessionId() {
      return transferSessionId;
   }

   public void setTransferSessionId(URI transferSessionId) {
      this.transferSessionId = transferSessionId;
   }

   public void addForDeletion(String fileName) {
      filesToDelete.add(fileName);
   }

   @Override
   public Set<String> getDeleteFileSet() {
      // The view is read-only but live, so names added later appear in it.
      return Collections.unmodifiableSet(filesToDelete);
   }

   public void addFile(UpdateSessionFileImpl sessionFile) {
      assert sessionFile.getName() != null;
      // A file with a name already present replaces the earlier entry.
      files.put(sessionFile.getName(), sessionFile);
   }

   public void addOptionalFile(UpdateSessionFileImpl optionalSessionFile) {
      assert optionalSessionFile.getName() != null;
      optionalFiles.put(optionalSessionFile.getName(), optionalSessionFile);
   }

   public void removeOptionalFile(String fileName) {
      optionalFiles.remove(fileName);
   }

   public Map<String, UpdateSessionFileImpl> getOptionaFileMap() {
      return Collections.unmodifiableMap(optionalFiles);
   }

   /**
    * @return an unmodifiable map containing all session files indexed by the session file name
    */
   public Map<String, UpdateSessionFileImpl> getFileMap() {
      return Collections.unmodifiableMap(files);
   }

   @Override
   public Set<String> getUpdateFileSet() {
      // Live, read-only key set of the top-level files only, with no sub-file names.
      return Collections.unmodifiableSet(files.keySet());
   }

   @Override
   public UpdateSessionFile getUpdateFile(String fileName) {
      // Exact, case-sensitive match on top-level names; sub-files are not searched and an unknown
      // name yields null.
      return files.get(fileName);
   }

   @Override
   public String getItemType() {
      return itemType;
   }

   public void setItemType(String itemType) {
      this.itemType = itemType;
   }

   @Override
   public String getMetadata() {
      return metadata;
   }

   /**
    * Metadata and its structure class are set together so the pair stays consistent.
    */
   public void setMetadata(String metadata, Class<? extends Structure> metadataClass) {
      this.metadata = metadata;
      this.metadataClass = metadataClass;
   }

   @Override
   public String getErrorMessage() {
      return errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   @Override
   public boolean isContentChanging() {
      return isContentChanging;
   }

   public void setContentChanging(boolean isContentChanging) {
      this.isContentChanging = isContentChanging;
   }

   @Override
   public Class<? extends Structure> getMetadataClass() {
      return metadataClass;
   }

   @Override
   public String getContentVersion() {
      return contentVersion;
   }

   public void setContentVersion(String contentVersion) {
      this.contentVersion = contentVersion;
   }

   public void setItemVersionInfo(ItemVersionSpec info) {
      newVersionInfo = info;
   }

   public ItemVersionSpec getItemVersionInfo() {
      return newVersionInfo;
   }

   @Override
   public Map<String, UpdateSessionFile> getExtendedFileMap() {
      // Builds a new map on each call. A file with no sub-files, or any file when the flag is off,
      // is kept under its own name; otherwise it is replaced by its sub-files. Example with the
      // flag on: "a.ova" holding "x.ovf" and "y.vmdk", plus "b.iso", gives "x.ovf", "y.vmdk" and
      // "b.iso"; with the flag off it gives "a.ova" and "b.iso".
      Map<String, UpdateSessionFile> sessionFiles = new HashMap<String, UpdateSessionFile>();
      for (Map.Entry<String, UpdateSessionFileImpl> updateFileEntry : files.entrySet()) {
         String fileName = updateFileEntry.getKey();
         UpdateSessionFile sessionFile = updateFileEntry.getValue();

         Objects.requireNonNull(sessionFile,
                 "Could not find session file although it is part of update session files set.");

         Set<String> subFileNames = Collections.emptySet();
         if (isOvaSupportEnabled) {
            subFileNames = sessionFile.getSubFileSet();
         }

         // if this file has no subFiles then add it to the map of updateFiles and go to the next
         // file
         if (subFileNames.isEmpty()) {
            sessionFiles.put(fileName, sessionFile);
            continue;
         }

         // add all the subFiles of this sessionFile to the map of updateFileMap
         for (String subFileName : subFileNames) {
            UpdateSessionFile subFile = sessionFile.getSubFile(subFileName);

            // A name listed in the sub-file set that getSubFile cannot return stops the whole
            // build with a NullPointerException naming the parent file.
            Objects.requireNonNull(subFile, "Error retrieving session file information: "
                    + sessionFile.getName());

            // Keyed by the sub-file's own name, not the name from the set; a clash with another
            // entry overwrites it.
            sessionFiles.put(subFile.getName(), subFile);
         }
      }

      return sessionFiles;
   }

   @Override
   public UpdateSessionFile getUpdateFile(String fileName, boolean includeSubFiles) {
      if (!includeSubFiles) {
         // Without sub-files the lookup is the exact, case-sensitive one.
         return getUpdateFile(fileName);
      }

      for (Map.Entry<String, UpdateSessionFileImpl> updateFileEntry : files.entrySet()) {
         String updateFileName = updateFileEntry.getKey();

         // the file name exists in the list of initially provided file names
         if (updateFileName.equalsIgnoreCase(fileName)) {
            return updateFileEntry.getValue();
         }

         // see if the file name matches one of the subFiles.
         UpdateSessionFile subFile = null;
         if (isOvaSupportEnabled) {
            subFile = updateFileEntry.getValue().getSubFile(fileName);
         }
         if (subFile != null) {
            return subFile;
         }
      }
      // no matching file or subfile
      return null;
   }

   /**
    * @return a map containing all session files indexed by their file names, where files that
    * have sub-files are replaced by their sub-files
    */
   public Map<String, UpdateSessionFileImpl> getExtendedFileImplMap() {

      // A read-only live view; with the flag off the caller gets this view itself, not a copy.
      Map<String, UpdateSessionFileImpl> sessionFiles = getFileMap();

      if (!isOvaSupportEnabled) {
         return sessionFiles;
      }

      // Copied so that replacing parents with their sub-files does not change the session's own
      // map.
      Map<String, UpdateSessionFileImpl> updateSessionFiles =
              new HashMap<String, UpdateSessionFileImpl>(sessionFiles);

      for (String sessionFileName : sessionFiles.keySet()) {
         UpdateSessionFileImpl sessionFile = sessionFiles.get(sessionFileName);
         Map<String, UpdateSessionFileImpl> subFiles = sessionFile.getSubFiles();

         if (!subFiles.isEmpty()) {

            // add the subFiles of this sessionFile to the map of all updateSessionFiles.
            updateSessionFiles.putAll(subFiles);
            // remove this sessionFile from the map of all updateSessionFiles.
            updateSessionFiles.remove(sessionFileName);
         }

      }
      return updateSessionFiles;
   }

   @Override
   public PreviewInfo getPreviewInfo() {
      return previewInfo;
   }

   @Override
   public void setPreviewInfo(PreviewInfo previewInfo) {
      synchronized (previewInfo) {
         this.previewInfo = previewInfo;
      }
   }

   @Override
   public boolean isPreviewInfoReady() {
      // Ready means a preview exists and its state is NOT_APPLICABLE or AVAILABLE; a missing
      // preview or any other state gives false.
      if (this.previewInfo == null) {
         return false;
      }
      if (previewInfo.getState() != PreviewInfo.State.NOT_APPLICABLE &&
          previewInfo.getState() != PreviewInfo.State.AVAILABLE) {
         return false;
      }
      return true;
   }

   @Override
   public Map<WarningType, WarningBehavior> getWarningBehaviors() {
      return Collections.unmodifiableMap(warningBehaviorMap);
   }

   /**
    * Each behavior is stored under its warning type, so a later entry in the list, or a later
    * call, replaces an earlier behavior for the same type.
    */
   public void updateWarningBehavior(List<WarningBehavior> updateList) {
      if (!isOvaSupportEnabled) {
         return;
      }
      if (updateList.isEmpty()) {
         return;
      }
      // Collections.emptyMap throws UnsupportedOperationException on put, so a writable map is put
      // in place before the first entry.
      if (warningBehaviorMap.isEmpty()) {
         warningBehaviorMap = new ConcurrentHashMap<>();
      }
      for (WarningBehavior behavior : updateList) {
         warningBehaviorMap.put(behavior.getType(), behavior);
      }
   }
}
