// Stand-in for the absent com.vmware.contentinternal.replication.group type MemberTypes: only the members this project calls.
package com.vmware.contentinternal.replication.group;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.contentinternal.library.Storage;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/**
 * Types of the replication group Member service.
 */
public class MemberTypes {
   /**
    * Input of Member.create.
    */
   public static class CreateSpec implements Structure {
      private String replicationGroupId;
      private String libraryId;
      private Type type;
      private URI clsEndpoint;
      private List<Storage> storageLocations;

      public String getReplicationGroupId() {
         return replicationGroupId;
      }

      public void setReplicationGroupId(String replicationGroupId) {
         this.replicationGroupId = replicationGroupId;
      }

      public String getLibraryId() {
         return libraryId;
      }

      public void setLibraryId(String libraryId) {
         this.libraryId = libraryId;
      }

      public Type getType() {
         return type;
      }

      public void setType(Type type) {
         this.type = type;
      }

      public URI getClsEndpoint() {
         return clsEndpoint;
      }

      public void setClsEndpoint(URI clsEndpoint) {
         this.clsEndpoint = clsEndpoint;
      }

      public List<Storage> getStorageLocations() {
         return storageLocations;
      }

      public void setStorageLocations(List<Storage> storageLocations) {
         this.storageLocations = storageLocations;
      }
   }

   /**
    * Input of Member.find.
    */
   public static class FindSpec implements Structure {
   }

   /**
    * A member of a replication group.
    */
   public static class Info implements Structure {
      private String id;
      private String replicationGroupId;
      private String libraryId;
      private Type type;
      private URI clsEndpoint;
      private List<Storage> storageLocations;
      private Calendar lastReplication;

      public String getId() {
         return id;
      }

      public void setId(String id) {
         this.id = id;
      }

      public String getReplicationGroupId() {
         return replicationGroupId;
      }

      public void setReplicationGroupId(String replicationGroupId) {
         this.replicationGroupId = replicationGroupId;
      }

      public String getLibraryId() {
         return libraryId;
      }

      public void setLibraryId(String libraryId) {
         this.libraryId = libraryId;
      }

      public Type getType() {
         return type;
      }

      public void setType(Type type) {
         this.type = type;
      }

      public URI getClsEndpoint() {
         return clsEndpoint;
      }

      public void setClsEndpoint(URI clsEndpoint) {
         this.clsEndpoint = clsEndpoint;
      }

      public List<Storage> getStorageLocations() {
         return storageLocations;
      }

      public void setStorageLocations(List<Storage> storageLocations) {
         this.storageLocations = storageLocations;
      }

      public Calendar getLastReplication() {
         return lastReplication;
      }

      public void setLastReplication(Calendar lastReplication) {
         this.lastReplication = lastReplication;
      }
   }

   /**
    * Role of a member.
    */
   public static final class Type extends ApiEnumeration<Type> {
      public static final Type MASTER = new Type("MASTER");
      public static final Type REPLICA = new Type("REPLICA");
      private static final Type[] CONSTANTS = { MASTER, REPLICA };

      private Type(String name) {
         super(name);
      }

      /** The known constant of this name, else a new instance carrying the name. */
      @JsonCreator
      public static Type valueOf(String name) {
         for (Type c : CONSTANTS) {
            if (c.name().equals(name)) {
               return c;
            }
         }
         return new Type(name);
      }

      private Object readResolve() {
         return valueOf(name());
      }
   }
}
