// Stand-in for the absent com.vmware.content type LibraryTypes: only the members this project calls.
package com.vmware.content;

import com.vmware.vapi.bindings.Structure;

/** Types of the library service. */
public class LibraryTypes {
   /** Criteria of a library search. */
   public static class FindSpec implements Structure {
      private String name;
      private LibraryModel.LibraryType type;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public LibraryModel.LibraryType getType() {
         return type;
      }

      public void setType(LibraryModel.LibraryType type) {
         this.type = type;
      }
   }
}
