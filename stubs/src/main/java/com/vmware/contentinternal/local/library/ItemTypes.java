// Stand-in for the absent com.vmware.contentinternal.local.library type ItemTypes: only the members this project calls.
package com.vmware.contentinternal.local.library;

import com.vmware.vapi.bindings.Structure;

/**
 * Types of the internal local library Item service.
 */
public class ItemTypes {
   /**
    * Input of Item.create.
    */
   public static class CreateSpec implements Structure {
      /**
       * Both specs here lack the equals, hashCode and toString of generated vAPI structures, so
       * equality is identity.
       */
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
}
