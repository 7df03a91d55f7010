// Stand-in for the absent com.vmware.contentinternal.replication type GroupTypes: only the members this project calls.
package com.vmware.contentinternal.replication;

import com.vmware.vapi.bindings.Structure;

/**
 * Types of the replication Group service.
 */
public class GroupTypes {
   /**
    * Input of Group.create.
    */
   public static class CreateSpec implements Structure {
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
    * Input of Group.update.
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
    * A replication group.
    */
   public static class Info implements Structure {
      private String id;
      private String name;
      private String description;
      private String version;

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

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
