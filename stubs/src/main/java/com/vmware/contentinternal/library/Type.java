// Stand-in for the absent com.vmware.contentinternal.library type Type: only the members this project calls.
package com.vmware.contentinternal.library;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;

/**
 * Kind of an internal library.
 */
public final class Type extends ApiEnumeration<Type> {
   public static final Type LOCAL = new Type("LOCAL");
   public static final Type REPLICATED = new Type("REPLICATED");
   private static final Type[] CONSTANTS = { LOCAL, REPLICATED };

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
