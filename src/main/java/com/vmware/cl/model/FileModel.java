/*
 * Maps a stored file to the cl_file table: its UUID-based URI id, location, size, checksum,
 * version, optional generation number and storage policy, plus a one-to-one link to a StorageModel
 * row. Each file gets a unique name built from its original name and a random UUID. That name is
 * created on the first call to getUniqueName or just before the row is inserted, whichever comes
 * first, and is then kept. toFileInfo converts the entity into a FileTypes.Info carrying name,
 * size, checksum and version.
 */
package com.vmware.cl.model;

import com.vmware.cl.utils.ChecksumUtils;
import com.vmware.content.library.item.FileTypes;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Type;
import org.springframework.core.style.ToStringCreator;

@Entity
@Table(name = "cl_file")
public class FileModel implements Serializable {
   private static final long    serialVersionUID = 1L;

   /**
    * The URI id is read and written through the custom UuidUriType.
    */
   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI                  id;

   private URI                  href;

   @Column(name = "filesize")
   private long                 size;

   private String               name;

   private String               uniqueName;

   /**
    * New files count as present on disk until setOnDisk(false) is called.
    */
   private boolean              onDisk           = true;

   private String               checksum;

   private long                 version;

   @Column(nullable = true)
   private Long                 generationNum;

   @Column(nullable = true)
   private String               storagePolicy;

   /**
    * Loaded together with the file; deleting the file cascades the delete to its storage row.
    */
   @OneToOne(cascade = CascadeType.REMOVE,
             fetch = FetchType.EAGER)
   @JoinColumn(name = "storageId")
   @ForeignKey(name = "fk_file_storage_id")
   private StorageModel         storage;

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public URI getHref() {
      return href;
   }

   public long getSize() {
      return size;
   }

   public String getName() {
      return name;
   }

   public String getChecksum() {
      return checksum;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setHref(URI href) {
      this.href = href;
   }

   public void setSize(long size) {
      this.size = size;
   }

   public void setChecksum(String checksum) {
      this.checksum = checksum;
   }

   public String getUniqueName() {
      if (uniqueName == null) {
         this.generateUniqueName();
      }
      return uniqueName;
   }

   public void setUniqueName(String uniqueName) {
      this.uniqueName = uniqueName;
   }

   public long getVersion() {
      return version;
   }

   public void setVersion(long version) {
      this.version = version;
   }

   public Long getGenerationNum() {
      return generationNum;
   }

   public void setGenerationNum(Long generationNum) {
      this.generationNum = generationNum;
   }

   public boolean isOnDisk() {
      return onDisk;
   }

   public void setOnDisk(boolean onDisk) {
      this.onDisk = onDisk;
   }

   public String getStoragePolicy() {
      return storagePolicy;
   }

   public void setStoragePolicy(String storagePolicy) {
      this.storagePolicy = storagePolicy;
   }

   public StorageModel getStorage() {
      return storage;
   }

   public void setStorage(StorageModel storage) {
      this.storage = storage;
   }

   /**
    * Builds the base name, an underscore and a random UUID, then appends the original extension if
    * there is one. For example, disk.vmdk gives disk_<uuid>.vmdk, while README gives README_<uuid>
    * with no trailing dot. An existing unique name is never replaced.
    */
   @PrePersist
   private void generateUniqueName() {
      if (this.uniqueName == null) {
         // create a unique name based on file info.
         String baseName = FilenameUtils.getBaseName(this.name);
         String extension = FilenameUtils.getExtension(this.name);

         this.uniqueName = baseName + "_"
               + UUID.randomUUID().toString();
         if (!StringUtils.isEmpty(extension)) {
            this.uniqueName += "." + extension;
         }
      }
   }

   @Override
   public String toString() {
      // uniqueName, onDisk and checksum are left out; a missing storage prints as an empty string.
      return new ToStringCreator(this).append("id", this.id)
            .append("name", this.name)
            .append("href", this.href)
            .append("size", this.size)
            .append("version", this.version)
            .append("generationNum", this.generationNum)
            .append("storagePolicy", this.storagePolicy)
            .append("storage", this.storage == null ? "" : this.storage)
            .toString();
   }

   /**
    * Copies name and size, turns the stored checksum string into checksum info through
    * ChecksumUtils, and renders the version as a decimal string, so version 3 becomes "3".
    */
   public FileTypes.Info toFileInfo() {
      FileTypes.Info fileInfo = new FileTypes.Info();

      fileInfo.setName(this.name);
      fileInfo.setSize(this.size);
      fileInfo.setChecksumInfo(ChecksumUtils.getChecksumInfo(this.checksum));
      fileInfo.setVersion(Long.toString(this.version));

      return fileInfo;
   }
}
