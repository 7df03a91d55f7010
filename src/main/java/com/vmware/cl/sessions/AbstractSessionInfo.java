/*
 * Mutable base implementation of SessionInfo that subclasses share. It holds the session's ids,
 * content version, creation and expiration dates, client and server progress, task flag, existing
 * file names and user id, with public setters for each. Only the expiration date and the two
 * progress values are volatile, so a write to them from one thread is visible to readers on other
 * threads without locking. The other fields have no such guarantee once the object is shared
 * between threads.
 */
package com.vmware.cl.sessions;

import java.net.URI;
import java.util.Date;
import java.util.List;

public abstract class AbstractSessionInfo implements SessionInfo {
   private URI id;
   private URI libraryId;
   private URI libraryItemId;
   private URI libraryItemVersionId;
   /**
    * This primitive long reads 0 until a value is set.
    */
   private long libraryItemContentVersion;
   private Date creationDate;
   /**
    * volatile makes single reads and writes of the reference visible across threads. The Date
    * itself stays mutable and is returned as the stored instance.
    */
   private volatile Date expirationDate;
   /**
    * The two progress setters store any int without a range check. Being volatile does not make
    * increments atomic.
    */
   private volatile int clientProgress;
   private volatile int serverProgress;
   private boolean taskEnabled;
   /**
    * The setter keeps the caller's list reference without copying it, so later changes to that
    * list show through getExistingFiles.
    */
   private List<String> existingFiles;
   private String userId;

   @Override
   public long getLibraryItemContentVersion() {
      return libraryItemContentVersion;
   }

   public void setLibraryItemContentVersion(long libraryItemContentVersion) {
      this.libraryItemContentVersion = libraryItemContentVersion;
   }

   @Override
   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   @Override
   public URI getLibraryItemId() {
      return libraryItemId;
   }

   public void setLibraryItemId(URI libraryItemId) {
      this.libraryItemId = libraryItemId;
   }

   @Override
   public URI getLibraryItemVersionId() {
      return libraryItemVersionId;
   }

   public void setLibraryItemVersionId(URI libraryItemVersionId) {
      this.libraryItemVersionId = libraryItemVersionId;
   }

   @Override
   public int getClientProgress() {
      return clientProgress;
   }

   public void setClientProgress(int clientProgress) {
      this.clientProgress = clientProgress;
   }

   @Override
   public Date getExpirationDate() {
      return expirationDate;
   }

   public void setExpirationDate(Date expirationDate) {
      this.expirationDate = expirationDate;
   }

   @Override
   public URI getLibraryId() {
      return libraryId;
   }

   public void setLibraryId(URI libraryId) {
      this.libraryId = libraryId;
   }

   /**
    * There is no matching method on SessionInfo, so the creation date is reachable only through
    * this class or its subclasses.
    */
   public Date getCreationDate() {
      return creationDate;
   }

   public void setCreationDate(Date creationDate) {
      this.creationDate = creationDate;
   }

   @Override
   public int getServerProgress() {
      return serverProgress;
   }

   public void setServerProgress(int serverProgress) {
      this.serverProgress = serverProgress;
   }

   @Override
   public boolean isTaskEnabled() {
      return taskEnabled;
   }

   public void setTaskEnabled(boolean taskEnabled) {
      this.taskEnabled = taskEnabled;
   }

   @Override
   public List<String> getExistingFiles() {
      return existingFiles;
   }

   public void setExistingFiles(List<String> existingFiles) {
      this.existingFiles = existingFiles;
   }

   @Override
   public String getUserId() {
      return userId;
   }

   public void setUserId(String userId) {
      this.userId = userId;
   }

}
