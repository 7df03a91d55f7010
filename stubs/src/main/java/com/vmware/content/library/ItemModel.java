// Stand-in for the absent com.vmware.content.library type ItemModel: only the members this project calls.
package com.vmware.content.library;

import java.util.Calendar;

import com.vmware.vapi.bindings.Structure;

/** A library item as the API shows it. */
public class ItemModel implements Structure {
   private String id;
   private String libraryId;
   private String name;
   private String description;
   private String type;
   private Long size;
   private String version;
   private String contentVersion;
   private String metadataVersion;
   private String sourceId;
   private Boolean cached;
   private Calendar creationTime;
   private Calendar lastModifiedTime;
   private Calendar lastSyncTime;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getLibraryId() {
      return libraryId;
   }

   public void setLibraryId(String libraryId) {
      this.libraryId = libraryId;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public Long getSize() {
      return size;
   }

   public void setSize(Long size) {
      this.size = size;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getContentVersion() {
      return contentVersion;
   }

   public void setContentVersion(String contentVersion) {
      this.contentVersion = contentVersion;
   }

   public String getMetadataVersion() {
      return metadataVersion;
   }

   public void setMetadataVersion(String metadataVersion) {
      this.metadataVersion = metadataVersion;
   }

   public String getSourceId() {
      return sourceId;
   }

   public void setSourceId(String sourceId) {
      this.sourceId = sourceId;
   }

   public Boolean getCached() {
      return cached;
   }

   public void setCached(Boolean cached) {
      this.cached = cached;
   }

   public Calendar getCreationTime() {
      return creationTime;
   }

   public void setCreationTime(Calendar creationTime) {
      this.creationTime = creationTime;
   }

   public Calendar getLastModifiedTime() {
      return lastModifiedTime;
   }

   public void setLastModifiedTime(Calendar lastModifiedTime) {
      this.lastModifiedTime = lastModifiedTime;
   }

   public Calendar getLastSyncTime() {
      return lastSyncTime;
   }

   public void setLastSyncTime(Calendar lastSyncTime) {
      this.lastSyncTime = lastSyncTime;
   }
}
