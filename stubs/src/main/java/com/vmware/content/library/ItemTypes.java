// Stand-in for the absent com.vmware.content.library type ItemTypes: only the members this project calls.
package com.vmware.content.library;

import com.vmware.vapi.bindings.Structure;

/** Types of the library item service. */
public class ItemTypes {
   /** A subscription to publish to. */
   public static class DestinationSpec implements Structure {
      private String subscription;

      public String getSubscription() {
         return subscription;
      }

      public void setSubscription(String subscription) {
         this.subscription = subscription;
      }
   }

   /** Criteria of a library item search. */
   public static class FindSpec implements Structure {
      private String name;
      private String libraryId;
      private String sourceId;
      private String type;
      private Boolean cached;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getLibraryId() {
         return libraryId;
      }

      public void setLibraryId(String libraryId) {
         this.libraryId = libraryId;
      }

      public String getSourceId() {
         return sourceId;
      }

      public void setSourceId(String sourceId) {
         this.sourceId = sourceId;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }

      public Boolean getCached() {
         return cached;
      }

      public void setCached(Boolean cached) {
         this.cached = cached;
      }
   }
}
