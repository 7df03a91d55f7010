/*
 * An immutable value: all three fields are final and set once in the constructor. The domain is
 * not checked there, so any string, or null, is accepted.
 */
package com.vmware.cl.subscriptions.server;

/**
 * One tag of a published item: key, value and domain ("GENERAL" or "SYSTEM").
 */
public class PublisherTag {
   private final String key;
   private final String value;
   private final String domain;

   public PublisherTag(String key, String value, String domain) {
      this.key = key;
      this.value = value;
      this.domain = domain;
   }

   public String getKey() {
      return key;
   }

   public String getValue() {
      return value;
   }

   public String getDomain() {
      return domain;
   }
}
