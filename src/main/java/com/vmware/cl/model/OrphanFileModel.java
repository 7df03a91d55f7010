/*
 * Records in cl_orphan_file a file that no longer has an owner. The record holds the file's
 * storage URI, href and unique name, the library and item ids it came from, its size, and a status
 * of DELETING or ERROR. toString prints every field.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.springframework.core.style.ToStringCreator;

@Entity
@Table(name = "cl_orphan_file")
public class OrphanFileModel implements Serializable {
   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   /**
    * No nullable=false is declared for this column or for libraryItemId.
    */
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryId;

   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryItemId;

   /**
    * Unlike the id columns, this URI and href use no custom type mapping.
    */
   private URI storageUri;

   private URI href;

   private String uniqueName;

   /**
    * Stored by the constant's name and required, so setStatus must be called before the row is
    * persisted.
    */
   @Column(nullable = false)
   @Enumerated(EnumType.STRING)
   private OrphanFileStatusEnum status;

   /**
    * Stored in the column "filesize". It is primitive, so it is 0 when unset and can never be
    * null.
    */
   @Column(name = "filesize")
   private long size;

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public URI getHref() {
      return href;
   }

   public URI getStorageUri() {
      return storageUri;
   }

   public String getUniqueName() {
      return uniqueName;
   }

   public OrphanFileStatusEnum getStatus() {
      return status;
   }

   public long getSize() {
      return size;
   }

   public void setHref(URI href) {
      this.href = href;
   }

   public void setStorageUri(URI storageUri) {
      this.storageUri = storageUri;
   }

   public void setUniqueName(String uniqueName) {
      this.uniqueName = uniqueName;
   }

   public void setStatus(OrphanFileStatusEnum status) {
      this.status = status;
   }

   public void setSize(long size) {
      this.size = size;
   }

   public URI getLibraryItemId() {
      return libraryItemId;
   }

   public void setLibraryItemId(URI libraryItemId) {
      this.libraryItemId = libraryItemId;
   }

   public URI getLibraryId() {
      return libraryId;
   }

   public void setLibraryId(URI libraryId) {
      this.libraryId = libraryId;
   }

   @Override
   public String toString() {
      return new ToStringCreator(this)
         .append("id", id)
         .append("libraryId", libraryId)
         .append("libraryItemId", libraryItemId)
         .append("uniqueName", uniqueName)
         .append("storageUri", storageUri)
         .append("href", href)
         .append("status", status)
         .append("size", size)
         .toString();
   }
}
