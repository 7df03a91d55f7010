/*
 * A Jackson bean for one tag entry. The five string fields are filled through the no-argument
 * constructor and setters when reading, or through the two-argument constructor for a bare key and
 * value.
 */
package com.vmware.cl.vcsp.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.io.Serializable;

/**
 * Jackson bean for one metadata entry of a published library or item: key, value, and the
 * entry's domain, type and visibility.
 */
@JsonAutoDetect
public class VcspTag implements Serializable {

   private static final long serialVersionUID = 1L;

   private String key;
   private String value;
   private String domain;
   private String type;
   private String visibility;

   /**
    * Jackson needs this no-argument constructor to build the bean before it calls the setters.
    */
   public VcspTag() {
   }

   /**
    * Leaves domain, type and visibility null.
    */
   public VcspTag(String key, String value) {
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

   public String getDomain() {
      return domain;
   }

   public void setDomain(String domain) {
      this.domain = domain;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public String getVisibility() {
      return visibility;
   }

   public void setVisibility(String visibility) {
      this.visibility = visibility;
   }
}
