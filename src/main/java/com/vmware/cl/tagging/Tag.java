/*
 * An immutable key and value pair, set only in the constructor; neither part is checked, so null
 * is allowed.
 */
package com.vmware.cl.tagging;

/**
 * One tag of a library item: a key (the tag's category) and its value.
 */
public class Tag {
   private final String key;
   private final String value;

   public Tag(String key, String value) {
      this.key = key;
      this.value = value;
   }

   public String getKey() {
      return key;
   }

   public String getValue() {
      return value;
   }

   @Override
   public String toString() {
      // For example, key "color" and value "red" print as "color=red".
      return key + "=" + value;
   }
}
