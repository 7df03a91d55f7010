/*
 * Persists one row per file uploaded through an update session, keyed by the pair of session id
 * and file name held in the nested embeddable key. The library and library item ids are mapped
 * with the UuidUriType mapping. fileStorageUri has no explicit type, so it falls back to UriType,
 * which the TypeDef on this class registers as the default mapping for URI. The creation timestamp
 * is filled in by the persist callback, not by callers, and is left out of optimistic-lock checks.
 * The key must be set before toString or key comparison is used, since both read its fields
 * directly.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;
import org.springframework.core.style.ToStringCreator;

/**
 * Class for persisting files that are being uploaded using the update sessions
 * provided by the Content Library interface
 *
 */
@TypeDefs(@TypeDef(name = "uri", typeClass = UriType.class, defaultForType = URI.class))
@Entity
@Table(name = "cl_update_session_file")
public class UpdateSessionFileEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Composite primary key. Hibernate tells rows apart by it, so it relies on SessionFileKey's
    * equals and hashCode.
    */
   @EmbeddedId
   private SessionFileKey key;

   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryId;

   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryItemId;

   @Column(nullable = false)
   private String fileUniqueName;

   @Column(nullable = false)
   private URI fileStorageUri;

   private String fileTransferStatus;

   /**
    * This is a primitive long, so a size that was never set reads as 0 rather than null.
    */
   private long fileSize;

   /**
    * Excluded from optimistic locking, so a change to this field does not by itself increment the
    * entity version.
    */
   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   @OptimisticLock(excluded = true)
   private Calendar creationDate;

   /**
    * Runs before the first insert and overwrites whatever setCreationDate stored, so a date set by
    * the caller on a new entity does not survive the insert.
    */
   @PrePersist
   protected void prePersist() {
      creationDate = Calendar.getInstance();
   }

   public SessionFileKey getKey() {
      return key;
   }

   public void setKey(final SessionFileKey key) {
      this.key = key;
   }

   public URI getLibraryId() {
      return libraryId;
   }

   public void setLibraryId(final URI libraryId) {
      this.libraryId = libraryId;
   }

   public URI getLibraryItemId() {
      return libraryItemId;
   }

   public void setLibraryItemId(final URI libraryItemId) {
      this.libraryItemId = libraryItemId;
   }

   public String getFileUniqueName() {
      return fileUniqueName;
   }

   public void setFileUniqueName(final String fileUniqueName) {
      this.fileUniqueName = fileUniqueName;
   }

   public URI getFileStorageUri() {
      return fileStorageUri;
   }

   public void setFileStorageUri(final URI fileStorageUri) {
      this.fileStorageUri = fileStorageUri;
   }

   public String getFileTransferStatus() {
      return fileTransferStatus;
   }

   public void setFileTransferStatus(final String fileTransferStatus) {
      this.fileTransferStatus = fileTransferStatus;
   }

   public long getFileSize() {
      return fileSize;
   }

   public void setFileSize(final long fileSize) {
      this.fileSize = fileSize;
   }

   public Calendar getCreationDate() {
      return creationDate;
   }

   public void setCreationDate(final Calendar creationDate) {
      this.creationDate = creationDate;
   }

   @Override
   public String toString() {
      // This reads key directly, so it must be set. The date is shown as null until persist or an
      // explicit set.
      return new ToStringCreator(this)
         .append("sessionId", key.getSessionId())
         .append("libraryId", libraryId)
         .append("libraryItemId", libraryItemId)
         .append("fileName", key.getFileName())
         .append("fileUniqueName", fileUniqueName)
         .append("fileStorageUri", fileStorageUri)
         .append("fileTransferStatus", fileTransferStatus)
         .append("fileSize", fileSize)
         .append("creationDate", creationDate == null ? null : DateFormat.getDateTimeInstance().format(creationDate.getTime()))
         .toString();
   }

   /**
    * Embeddable identifier for a file row, so each session can hold only one row per file name.
    */
   @Embeddable
   public static class SessionFileKey implements Serializable {

      private static final long serialVersionUID = 1L;

      @Column(nullable = false)
      @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
      private URI sessionId;

      @Column(nullable = false)
      private String fileName;

      public SessionFileKey() {
         // Default constructor for hibernate
      }

      public SessionFileKey(final URI sessionId, final String fileName) {
         this.sessionId = sessionId;
         this.fileName = fileName;
      }

      @Override
      public boolean equals(final Object other) {
         // Any object that is not a SessionFileKey, including null, is unequal. This key's own
         // sessionId and fileName must be non-null, or the comparison throws NullPointerException.
         if (other instanceof SessionFileKey) {
            final SessionFileKey otherKey = (SessionFileKey) other;
            if (!sessionId.equals(otherKey.sessionId) || !fileName.equals(otherKey.fileName)) {
               return false;
            }
            return true;
         }
         return false;
      }

      @Override
      public int hashCode() {
         // Takes the XOR of the two field hashes. Equal keys have equal fields, so they always get
         // equal hashes, which keeps this consistent with equals.
         return sessionId.hashCode() ^ fileName.hashCode();
      }

      public URI getSessionId() {
         return sessionId;
      }

      /**
       * Changing either key field after the key has gone into a hashed collection changes its hash
       * code, so the collection can no longer find it.
       */
      public void setSessionId(final URI uuid) {
         this.sessionId = uuid;
      }

      public String getFileName() {
         return fileName;
      }

      public void setFileName(final String fileName) {
         this.fileName = fileName;
      }
   }
}
