// Stand-in for the absent com.vmware.contentinternal.replication.group.library type ItemTypes: only the members this project calls.
package com.vmware.contentinternal.replication.group.library;

import java.util.Calendar;

import com.vmware.vapi.bindings.Structure;

/**
 * Types of the replicated library Item service.
 */
public class ItemTypes {
   /**
    * Input of Item.create.
    */
   public static class CreateSpec implements Structure {
      private String libraryId;
      private String name;
      private String description;
      private String type;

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
   }

   /**
    * Input of Item.update.
    */
   public static class UpdateSpec implements Structure {
      private String name;
      private String description;
      private String type;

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
   }

   /**
    * An item of a replicated library.
    */
   public static class Info implements Structure {
      private String id;
      private String libraryId;
      private String name;
      private String description;
      private String type;
      private Long size;
      private Calendar creation;
      private Calendar modified;
      private String contentVersion;
      private String metadataVersion;
      private Boolean isMaster;
      private String sourceId;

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

      public Calendar getCreation() {
         return creation;
      }

      public void setCreation(Calendar creation) {
         this.creation = creation;
      }

      public Calendar getModified() {
         return modified;
      }

      public void setModified(Calendar modified) {
         this.modified = modified;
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

      public Boolean getIsMaster() {
         return isMaster;
      }

      public void setIsMaster(Boolean isMaster) {
         this.isMaster = isMaster;
      }

      public String getSourceId() {
         return sourceId;
      }

      public void setSourceId(String sourceId) {
         this.sourceId = sourceId;
      }
   }
}
