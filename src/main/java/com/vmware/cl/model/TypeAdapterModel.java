/*
 * A JPA entity for one row of cl_type_adapter, holding one extracted key and value. Rows are tied
 * to a version only through the versionId column and not through a mapped relation, so a version
 * can own many rows and callers find them by that id.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.springframework.core.style.ToStringCreator;

/**
 * One metadata field of a library item version, as its type adapter extracted it: the field's
 * name and value, tied to the version through versionId.
 */
@Entity
@Table(name = "cl_type_adapter")
public class TypeAdapterModel implements Serializable {

   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   /**
    * Required, and mapped through the same custom URI type as the id, so a query by version id
    * must pass a URI.
    */
   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI versionId;

   /**
    * The Java name is key, but the column is type_adapter_key; queries in SQL must use the column
    * name, and queries in JPQL the field name.
    */
   @Column(name = "type_adapter_key", nullable = false)
   private String key;

   /**
    * Nullable, so a key can be stored with no value.
    */
   @Column(name = "type_adapter_value", nullable = true)
   private String value;

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public URI getVersionId() {
      return versionId;
   }

   public void setVersionId(URI versionId) {
      this.versionId = versionId;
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
      // ToStringCreator prints the class name and the four fields; the value is printed in full.
      return new ToStringCreator(this)
         .append("id", id)
         .append("versionId", versionId)
         .append("key", key)
         .append("value", value)
         .toString();
   }
}
