// Stand-in for the absent com.vmware.content.library type StorageBacking: only the members this project calls.
package com.vmware.content.library;

import java.net.URI;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** Where a library keeps its content. */
public class StorageBacking implements Structure {
   /** Kind of storage. */
   public static final class Type extends ApiEnumeration<Type> {
      public static final Type DATASTORE = new Type("DATASTORE");
      public static final Type OTHER = new Type("OTHER");

      private Type(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static Type valueOf(String name) {
         for (Type known : new Type[] {DATASTORE, OTHER}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new Type(name);
      }
   }

   private Type type;
   private String datastoreId;
   private URI storageUri;

   public Type getType() {
      return type;
   }

   public void setType(Type type) {
      this.type = type;
   }

   public String getDatastoreId() {
      return datastoreId;
   }

   public void setDatastoreId(String datastoreId) {
      this.datastoreId = datastoreId;
   }

   public URI getStorageUri() {
      return storageUri;
   }

   public void setStorageUri(URI storageUri) {
      this.storageUri = storageUri;
   }
}
