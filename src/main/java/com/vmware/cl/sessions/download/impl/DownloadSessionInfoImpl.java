/*
 * Holds the mutable state of one download session: its state, error message, transfer session URI,
 * direct storage flag and its files keyed by name. The files live in a concurrent map. The getters
 * expose it only as an unmodifiable key set, an unmodifiable map or the live values collection, so
 * addFile is the only way to add entries.
 */
package com.vmware.cl.sessions.download.impl;

import com.vmware.cl.sessions.AbstractSessionInfo;
import com.vmware.cl.sessions.download.DownloadSessionFile;
import com.vmware.cl.sessions.download.DownloadSessionInfo;
import com.vmware.cl.sessions.download.DownloadSessionState;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadSessionInfoImpl extends AbstractSessionInfo implements DownloadSessionInfo {

    /**
     * Null until setState is called, because no default state is assigned.
     */
    private DownloadSessionState state;
    /**
     * ConcurrentHashMap rejects null keys, so addFile fails with a NullPointerException when a
     * file's getName returns null.
     */
    private Map<String, DownloadSessionFileImpl> files = new ConcurrentHashMap<>();
    private URI transferSessionId;
    private String errorMessage;
    private boolean directStorageAccess;

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public DownloadSessionState getState() {
        return state;
    }

    public void setState(DownloadSessionState state) {
        this.state = state;
    }

    public Set<String> getFileSet() {
        // This is a view rather than a snapshot, so it reflects later addFile calls.
        return Collections.unmodifiableSet(files.keySet());
    }

    public DownloadSessionFile getFile(String name) {
        return files.get(name);
    }

    public void addFile(DownloadSessionFileImpl file) {
        // A file whose name is already present replaces the earlier entry.
        files.put(file.getName(), file);
    }

    public Map<String, DownloadSessionFileImpl> getFiles() {
        return Collections.unmodifiableMap(files);
    }

    public Collection<DownloadSessionFile> getAllFiles() {
        // The double cast widens the element type without copying, so callers get the map's live
        // values view.
        return (Collection<DownloadSessionFile>) (Collection<?>) files.values();
    }

    public URI getTransferSessionId() {
        return transferSessionId;
    }

    public void setTransferSessionId(URI transferSessionId) {
        this.transferSessionId = transferSessionId;
    }

    @Override
    public boolean hasDirectStorageAccess() {
        return directStorageAccess;
    }

    public void setDirectStorageAccess(boolean adminAccess) {
        this.directStorageAccess = adminAccess;
    }

}
