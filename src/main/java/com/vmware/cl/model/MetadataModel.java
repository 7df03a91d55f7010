/*
 * Stores one key/value pair in cl_metadata and ties it to another entity through entityId.
 * LibraryWithItemsViewModel collects a library's pairs by joining on that column.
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

@Entity
@Table(name = "cl_metadata")
public class MetadataModel implements Serializable {

   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   /**
    * Required. A row shows up in LibraryWithItemsViewModel.libraryMetadata when this value equals
    * the library's id.
    */
   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI entityId;

   /**
    * Mapped to metadata_key, because key is a reserved word in many SQL dialects; a key is
    * required.
    */
   @Column(name = "metadata_key",nullable = false)
   private String key;

   /**
    * Mapped to metadata_value; unlike the key, it may be null.
    */
   @Column(name = "metadata_value",nullable = true)
   private String value;

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public URI getEntityId() {
      return entityId;
   }

   public void setEntityId(URI entityId) {
      this.entityId = entityId;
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
      return new ToStringCreator(this)
         .append("id", id)
         .append("entityId", entityId)
         .append("key", key)
         .append("value", value)
         .toString();
   }

}
