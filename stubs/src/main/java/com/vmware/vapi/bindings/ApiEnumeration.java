// Stand-in for the absent com.vmware.vapi.bindings type ApiEnumeration: only the members this project calls.
package com.vmware.vapi.bindings;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Base of the API enumerations: a named constant, equal to another of its class with the same
 * name. Each subclass has a static valueOf(String), which also reads it back from JSON.
 */
public abstract class ApiEnumeration<T extends ApiEnumeration<T>> implements Serializable {
   private static final long serialVersionUID = 1L;
   private final String name;

   protected ApiEnumeration(String name) {
      this.name = name;
   }

   @JsonValue
   public String name() {
      return name;
   }

   @Override
   public String toString() {
      return name;
   }

   @Override
   public boolean equals(Object other) {
      return other != null && other.getClass() == getClass()
            && name.equals(((ApiEnumeration<?>) other).name);
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }
}
