// Stand-in for the absent com.vmware.content type TypeTypes: only the members this project calls.
package com.vmware.content;

import com.vmware.vapi.bindings.Structure;

/** Types of the item type service. */
public class TypeTypes {
   /** A supported item type. */
   public static class Info implements Structure {
      private String type;
      private String name;
      private String description;
      private String vendor;
      private String version;

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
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

      public String getVendor() {
         return vendor;
      }

      public void setVendor(String vendor) {
         this.vendor = vendor;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
