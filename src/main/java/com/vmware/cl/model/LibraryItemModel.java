/*
 * Persists one library item in table cl_libraryItem and links it to its library only through the
 * libraryId column, not through an association. JPA callbacks keep the dates: prePersist stamps
 * creation and modification times on insert, and preUpdate refreshes the modification time before
 * each update. refreshLastModifiedDate lets callers stamp the time earlier, and toString formats
 * the dates for logs.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.Type;
import org.springframework.core.style.ToStringCreator;

/**
 * Library item entity, belonging to the library with the given library id.
 */
@Entity
@Table(name = "cl_libraryItem")
public class LibraryItemModel implements Serializable {

   /**
    * Database name of the id field. The field has no column override, so the name matches the
    * field name.
    */
   public static final String ID_FIELD_DB_NAME = "id";

   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryId;

   @Column(nullable = false)
   private String name;

   @Type(type = "com.vmware.cl.model.NullableStringType")
   @Column(nullable = false)
   private String type;

   @Column(nullable = true)
   private URI itemPath;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   private Calendar creationDate;

   /**
    * Nullable and excluded from optimistic locking. Only the JPA callbacks and
    * refreshLastModifiedDate write it.
    */
   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = true)
   @OptimisticLock(excluded = true)
   private Calendar lastModifiedDate;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = true)
   private Calendar lastSyncDate;

   public LibraryItemModel() {
      super();
   }

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public URI getItemPath() {
      return itemPath;
   }

   public void setItemPath(URI itemPath) {
      this.itemPath = itemPath;
   }

   public URI getLibraryId() {
      return libraryId;
   }

   public void setLibraryId(URI libraryId) {
      this.libraryId = libraryId;
   }

   public Calendar getCreationDate() {
      return creationDate;
   }

   /**
    * Sets the last modified date as the current time. This does NOT save to the
    * database. It requires an update to save to the database.
    */
   public void refreshLastModifiedDate() {
      lastModifiedDate = Calendar.getInstance();
   }

   public Calendar getLastModifiedDate() {
      return lastModifiedDate;
   }

   public Calendar getLastSyncDate() {
      return lastSyncDate;
   }

   public void setLastSyncDate(Calendar lastSyncDate) {
      this.lastSyncDate = lastSyncDate;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getType() {
      return type;
   }

   /**
    * Before the first insert, both dates get the same Calendar object. The first preUpdate gives
    * lastModifiedDate a new instance, so the two stop sharing it.
    */
   @PrePersist
   protected void prePersist() {
      creationDate = Calendar.getInstance();
      lastModifiedDate = creationDate;
   }

   /**
    * Runs before each database update of this entity, so any change that is flushed also moves the
    * modification time, even when refreshLastModifiedDate was not called.
    */
   @PreUpdate
   protected void preUpdate() {
      refreshLastModifiedDate();
   }

   @Override
   public String toString() {
      // Dates that are not yet set are shown as null.
      return new ToStringCreator(this).append("id", id).append("name", name).append("type", type)
            .append("created", (creationDate != null) ? DateFormat.getDateTimeInstance().format(creationDate.getTime())
                  : creationDate)
            .append("modified", (lastModifiedDate != null) ? DateFormat.getDateTimeInstance().format(lastModifiedDate.getTime())
                  : lastModifiedDate)
            .append("synced", (lastSyncDate != null) ? DateFormat.getDateTimeInstance().format(lastSyncDate.getTime())
                  : lastSyncDate).toString();
   }
}
