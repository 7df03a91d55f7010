// Stand-in for the absent com.vmware.contentinternal.replication.group type LibraryTypes: only the members this project calls.
package com.vmware.contentinternal.replication.group;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import com.vmware.contentinternal.library.Storage;
import com.vmware.contentinternal.library.Type;
import com.vmware.vapi.bindings.Structure;

/**
 * Types of the replicated Library service.
 */
public class LibraryTypes {
   /**
    * Input of Library.update.
    */
   public static class UpdateSpec implements Structure {
      private String name;
      private String description;
      private String version;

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

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }

   /**
    * A replicated library.
    */
   public static class Info implements Structure {
      private String id;
      private String name;
      private String description;
      private Type type;
      private Boolean isMaster;
      private URI masterLibraryUri;
      private String replicationGroupId;
      private Calendar creation;
      private Calendar modified;
      private String metadataVersion;
      private List<Storage> storages;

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

      public Boolean getIsMaster() {
         return isMaster;
      }

      public void setIsMaster(Boolean isMaster) {
         this.isMaster = isMaster;
      }

      public URI getMasterLibraryUri() {
         return masterLibraryUri;
      }

      public void setMasterLibraryUri(URI masterLibraryUri) {
         this.masterLibraryUri = masterLibraryUri;
      }

      public String getReplicationGroupId() {
         return replicationGroupId;
      }

      public void setReplicationGroupId(String replicationGroupId) {
         this.replicationGroupId = replicationGroupId;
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

      public List<Storage> getStorages() {
         return storages;
      }

      public void setStorages(List<Storage> storages) {
         this.storages = storages;
      }
   }
}
