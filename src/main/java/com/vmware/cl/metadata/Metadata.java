/*
 * A mutable key and value pair: the no-argument constructor and setters let a framework fill it
 * field by field, and the two-argument constructor builds a whole entry.
 */
package com.vmware.cl.metadata;

/**
 * One metadata entry of a library or an item: a key and its value.
 */
public class Metadata {
   private String key;
   private String value;

   public Metadata() {
   }

   public Metadata(String key, String value) {
      this.key = key;
      this.value = value;
   }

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

   @Override
   public String toString() {
      // A null part prints as "null", so key "os" with no value gives "os=null".
      return key + "=" + value;
   }
}
