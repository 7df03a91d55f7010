// Stand-in for the absent com.vmware.content.library.item type TaggingTypes: only the members this project calls.
package com.vmware.content.library.item;

import com.vmware.vapi.bindings.Structure;

/** Types of the library item tagging service. */
public class TaggingTypes {
   /** A tag of a library item. */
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
