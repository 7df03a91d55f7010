// Stand-in for the absent com.vmware.contentinternal.library.item type MetadataTypes: only the members this project calls.
package com.vmware.contentinternal.library.item;

import com.vmware.vapi.bindings.Structure;

/**
 * Types of the library item Metadata service.
 */
public class MetadataTypes {
   /**
    * One metadata entry.
    */
   public static class Info implements Structure {
      private String key;
      private String value;

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }

      public String getValue() {
         return value;
      }

      public void setValue(String value) {
         this.value = value;
      }
   }
}
