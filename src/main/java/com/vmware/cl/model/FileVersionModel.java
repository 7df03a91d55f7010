/*
 * Maps the cl_file_version table, whose rows link a file to a library item version. A row has no
 * columns beyond its composite key, FileVersionKey, which pairs the library item version id with
 * the file id. Equality and hashing of the entity delegate entirely to that key, so two models
 * holding the same pair are equal.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Model class for File Version to store Information
 */
@Entity
@Table(name = "cl_file_version")
public class FileVersionModel implements Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Composite primary key; it is null only on a model built with the no-argument constructor and
    * not yet given a key through setKey.
    */
   @EmbeddedId
   private FileVersionKey    key;

   /**
    * No-argument constructor needed by JPA; it leaves the key null.
    */
   public FileVersionModel() {
      // Default Constructor
   }

   public FileVersionModel(FileVersionKey key) {
      this.key = key;
   }

   public FileVersionModel(URI libraryItemVersionId, URI fileId) {
      this(new FileVersionKey(libraryItemVersionId, fileId));
   }

   public FileVersionKey getKey() {
      return key;
   }

   public void setKey(FileVersionKey key) {
      this.key = key;
   }

   @Override
   public boolean equals(Object other) {
      if (other instanceof FileVersionModel) {
         FileVersionModel otherModel = (FileVersionModel)other;

         // Two models with null keys count as equal, and a null key never equals a non-null one.
         return this.key == null ? otherModel.key == null :
                                   this.key.equals(otherModel.key);
      }

      return false;
   }

   @Override
   public int hashCode() {
      // A null key hashes to 0, matching the null case in equals.
      return this.key == null ? 0 : this.key.hashCode();
   }

   /**
    * Embedded primary key for File Version that contains
    * Library Item Version Id and File Id
    */
   @Embeddable
   public static class FileVersionKey implements Serializable {
      private static final long serialVersionUID = 1L;

      /**
       * Both key parts are non-null columns stored through UuidUriType.
       */
      @Column(nullable = false)
      @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
      private URI libraryItemVersionId;

      @Column(nullable = false)
      @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
      private URI fileId;

      /**
       * Needed by JPA to create the embedded key before filling its fields.
       */
      public FileVersionKey() {
         // Default Constructor
      }

      public FileVersionKey(URI libraryItemVersionId, URI fileId) {
         this.libraryItemVersionId = libraryItemVersionId;
         this.fileId = fileId;
      }

      /**
       * Both fields are dereferenced directly, so equals and hashCode need a fully populated key,
       * which the non-null columns also require.
       */
      @Override
      public boolean equals(Object other) {
         if (other instanceof FileVersionKey) {
            FileVersionKey otherKey = (FileVersionKey)other;

            return (this.libraryItemVersionId.equals(otherKey.libraryItemVersionId) &&
                    this.fileId.equals(otherKey.fileId));
         }

         return false;
      }

      @Override
      public int hashCode() {
         // XOR of the two URI hashes; swapping the two ids gives the same hash, but equals still
         // tells the keys apart.
         return this.libraryItemVersionId.hashCode() ^
               this.fileId.hashCode();
      }

      public URI getLibraryItemVersionId() {
         return libraryItemVersionId;
      }

      public void setLibraryItemVersionId(URI libraryItemVersionId) {
         this.libraryItemVersionId = libraryItemVersionId;
      }

      public URI getFileId() {
         return fileId;
      }

      public void setFileId(URI fileId) {
         this.fileId = fileId;
      }
   }
}
