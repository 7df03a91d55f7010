/*
 * Persists one version of a library item as a row of cl_libraryItemVersion. JPA lifecycle
 * callbacks stamp the creation and modification times and log creation and removal.
 * databaseVersion is the optimistic-lock counter that the persistence provider checks and
 * increments on updates. Changes to lastModifiedDate, sourceId and typeAdapterData are excluded
 * from that lock, so changing only those fields leaves databaseVersion unchanged. contentVersion
 * and metadataVersion are plain counters that change only through their setters.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PostPersist;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.style.ToStringCreator;

@Entity
@Table(name = "cl_libraryItemVersion")
public class LibraryItemVersionModel implements Serializable {

   private static final long serialVersionUID = 1L;
   /**
    * Used only by the postPersist and preRemove debug messages.
    */
   private static final Logger logger = LoggerFactory.getLogger(LibraryItemVersionModel.class);

   /**
    * No generator is declared, so setId must be called before the entity is persisted.
    */
   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   // A version belongs to a library item. All versions of the item have the
   // same libraryItemId.
   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryItemId;

   private String description;

   @Column(nullable = false)
   private String name;

   // This version is used to control concurrency on the database level so the
   // naming might be confusing.
   @Version
   @Column(nullable = false)
   private long databaseVersion = 1L;

   /**
    * Starts at 1 on a new instance and only changes through setContentVersion; the provider never
    * increments it, unlike databaseVersion.
    */
   @Column(nullable = false)
   private long contentVersion = 1L;

   @Column(nullable = false)
   private long metadataVersion = 1L;

   /**
    * Boxed and nullable, so it stays null until set. toString prints it, unlike the three long
    * counters.
    */
   @Column(nullable = true)
   private Long metadataGenerationNum;

   private String backwardCompatibilityVersion;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   private Calendar creationDate;

   /**
    * Because this field is excluded from the optimistic lock, the timestamp that preUpdate writes
    * does not by itself count as a versioned change.
    */
   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = true)
   @OptimisticLock(excluded = true)
   private Calendar lastModifiedDate;

   @OptimisticLock(excluded = true)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI sourceId;

   /**
    * Stored as a character large object through StringClobType. Rewriting only this field leaves
    * databaseVersion unchanged.
    */
   @Lob
   @Type(type = "org.hibernate.type.StringClobType")
   @Column(nullable = true)
   @OptimisticLock(excluded = true)
   private String typeAdapterData;

   /**
    * Stored in the column "filesize". It is 0 on new instances, but setSize accepts null.
    */
   @Column(name = "filesize")
   private Long size = 0L;

   /**
    * Sets the unique id of the version.
    *
    * @param id model id
    */
   public void setId(URI id) {
      this.id = id;
   }

   public URI getId() {
      return id;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public void setLibraryItemId(URI libraryItemId) {
      this.libraryItemId = libraryItemId;
   }

   public URI getLibraryItemId() {
      return libraryItemId;
   }

   public Calendar getCreationDate() {
      return creationDate;
   }

   public Calendar getLastModifiedDate() {
      return lastModifiedDate;
   }

   @PrePersist
   protected void prePersist() {
      // Overwrites any value already present, and runs just before the first insert.
      creationDate = Calendar.getInstance();
      // Both dates then point at the same Calendar object until preUpdate assigns a new one, so
      // mutating one of them in place changes both.
      lastModifiedDate = creationDate;
   }

   @PreUpdate
   protected void preUpdate() {
      // A fresh Calendar is assigned rather than the shared one being mutated, so creationDate
      // stays as it was.
      lastModifiedDate = Calendar.getInstance();
   }

   @PostPersist
   protected void postPersist() {
      logger.debug("created new version model {} for item {}", id, libraryItemId);
   }

   @PreRemove
   protected void preRemove() {
      // The logged databaseVersion is the optimistic-lock counter held at the moment of removal.
      logger.debug("removing version model {} for item {}, version is {}",
            id, libraryItemId, databaseVersion);
   }

   /**
    * Formats both dates when they are set. They stay null until persist or loading.
    */
   @Override
   public String toString() {
      // DateFormat.getDateTimeInstance follows the JVM's default locale and time zone, so the text
      // varies between machines. Only five fields are printed.
      return new ToStringCreator(this)
         .append("id", id)
         .append("description", description)
         .append("created", creationDate == null ? null : DateFormat.getDateTimeInstance().format(creationDate.getTime()))
         .append("modified", lastModifiedDate == null ? null : DateFormat.getDateTimeInstance().
            format(lastModifiedDate.getTime()))
         .append("metadataGenerationNum", metadataGenerationNum)
         .toString();
   }

   public long getDatabaseVersion() {
      return databaseVersion;
   }

   /**
    * The persistence provider checks updates against the value held here. A value that differs
    * from the stored row makes the update fail with an optimistic lock error.
    */
   public void setDatabaseVersion(long databaseVersion) {
      this.databaseVersion = databaseVersion;
   }

   public long getContentVersion() {
      return contentVersion;
   }

   public void setContentVersion(long contentVersion) {
      this.contentVersion = contentVersion;
   }

   public long getMetadataVersion() {
      return metadataVersion;
   }

   public void setMetadataVersion(long metadataVersion) {
      this.metadataVersion = metadataVersion;
   }

   public Long getMetadataGenerationNum() {
      return metadataGenerationNum;
   }

   public void setMetadataGenerationNum(Long metadataGenerationNum) {
      this.metadataGenerationNum = metadataGenerationNum;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getTypeAdapterData() {
      return typeAdapterData;
   }

   public void setTypeAdapterData(String typeAdapterData) {
      this.typeAdapterData = typeAdapterData;
   }

   /**
    * A null argument replaces the default of 0.
    */
   public void setSize(Long size) {
      this.size = size;
   }

   public Long getSize() {
      return size;
   }

   public URI getSourceId() {
      return sourceId;
   }

   public void setSourceId(URI sourceId) {
      this.sourceId = sourceId;
   }

   public String getBackwardCompatibilityVersion() {
      return backwardCompatibilityVersion;
   }

   public void setBackwardCompatibilityVersion(String backwardCompatibilityVersion) {
      this.backwardCompatibilityVersion = backwardCompatibilityVersion;
   }
}
