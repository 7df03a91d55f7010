// Stand-in for the absent com.vmware.contentinternal.local type LibraryTypes: only the members this project calls.
package com.vmware.contentinternal.local;

import java.util.Calendar;
import java.util.List;

import com.vmware.contentinternal.library.Storage;
import com.vmware.contentinternal.library.Type;
import com.vmware.vapi.bindings.Structure;

/**
 * Types of the internal local Library service.
 */
public class LibraryTypes {
   /**
    * Input of Library.create.
    */
   public static class CreateSpec implements Structure {
      /**
       * Like UpdateSpec and Info below, this stub lacks the equals, hashCode and toString that
       * generated vAPI structures override, so equality is by identity and printing shows no
       * fields.
       */
      private String name;
      private String description;
      private List<Storage> storageLocations;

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

      public List<Storage> getStorageLocations() {
         return storageLocations;
      }

      public void setStorageLocations(List<Storage> storageLocations) {
         this.storageLocations = storageLocations;
      }
   }

   /**
    * Input of Library.update.
    */
   public static class UpdateSpec implements Structure {
      private String name;
      private String description;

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
   }

   /**
    * A local library.
    */
   public static class Info implements Structure {
      private String id;
      private String name;
      private String description;
      private Type type;
      private Calendar creation;
      private Calendar modified;
      private String metadataVersion;
      private List<Storage> storageLocations;

      public String getId() {
         return id;
      }

      public void setId(String id) {
         this.id = id;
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

      public Type getType() {
         return type;
      }

      public void setType(Type type) {
         this.type = type;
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

      public String getMetadataVersion() {
         return metadataVersion;
      }

      public void setMetadataVersion(String metadataVersion) {
         this.metadataVersion = metadataVersion;
      }

      public List<Storage> getStorageLocations() {
         return storageLocations;
      }

      public void setStorageLocations(List<Storage> storageLocations) {
         this.storageLocations = storageLocations;
      }
   }
}
