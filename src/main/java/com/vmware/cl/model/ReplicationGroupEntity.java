/*
 * A JPA entity for one row of the cl_replication_group table. The name is required and the
 * description is optional, and the provider keeps the version column up to date.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

/**
 * A replication group: its name and description. The version changes on every update.
 */
@Entity
@Table(name = "cl_replication_group")
public class ReplicationGroupEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The primary key is a URI mapped through the Hibernate type named here rather than the default
    * mapping, so its column form depends on that type.
    */
   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   @Column(nullable = false)
   private String name;

   /**
    * Nullable, so a group may be saved without a description.
    */
   @Column(nullable = true)
   private String description;

   /**
    * JPA raises this on each update and checks it on write, so saving a stale copy fails with an
    * optimistic lock error; it has no setter because the provider alone writes it.
    */
   @Version
   private long version;

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public long getVersion() {
      return version;
   }
}
