/*
 * Mutable bean behind UpdateSessionFile holding a file's endpoints, expected checksum and size,
 * versions, storage placement and flags, plus an optional map of sub-files keyed by name. The
 * target transfer status and error are volatile, so values written by one thread through the
 * setters are seen by readers on other threads. When sub-files exist, the status and error getters
 * merge this file's own values with those of every sub-file. With no sub-files, they return only
 * this file's own values.
 */
package com.vmware.cl.sessions.update.impl;

import com.vmware.cl.sessions.AbstractSessionFile;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferError;
import com.vmware.transfer.TransferStatus;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UpdateSessionFileImpl extends AbstractSessionFile implements UpdateSessionFile {

   private TransferEndpoint sourceEndpoint;
   private TransferEndpoint uploadEndpoint;
   private TransferEndpoint targetEndpoint;

   /**
    * Only these two fields are volatile; the other fields are plain and rely on whatever
    * synchronization their callers use.
    */
   private volatile TransferStatus targetTransferStatus;
   private volatile TransferError targetTransferError;
   private FileChecksum expectedFileChecksum;
   private Long expectedSize;
   private Long usedSizeInBytes;

   private Long version;
   private Long generationNum;

   private String storagePolicyId;
   private String datastoreId;

   private boolean optional;

   //Keep the files during session fail/cancel.
   private boolean keepInStorage = true;

   /**
    * Stays null until setSubFiles is called, and every accessor below treats null as having no
    * sub-files. The map passed in is stored as is, so later changes to it show through.
    */
   private Map<String, UpdateSessionFileImpl> subFiles;

   @Override
   public TransferEndpoint getTargetEndpoint() {
      return targetEndpoint;
   }

   public void setTargetEndpoint(TransferEndpoint targetEndpoint) {
      this.targetEndpoint = targetEndpoint;
   }

   public void setSourceEndpoint(TransferEndpoint source) {
      this.sourceEndpoint = source;
   }

   @Override
   public TransferEndpoint getSourceEndpoint() {
      return sourceEndpoint;
   }

   @Override
   public TransferEndpoint getUploadEndpoint() {
      return uploadEndpoint;
   }

   public void setUploadEndpoint(TransferEndpoint uploadEndpoint) {
      this.uploadEndpoint = uploadEndpoint;
   }

   @Override
   public TransferStatus getTargetTransferStatus() {
      // The volatile field is read once into a local, so the whole merge starts from one snapshot
      // of this file's own status.
      TransferStatus targetStatus = this.targetTransferStatus;
      Set<String> subFiles = getSubFileSet();
      if (subFiles.isEmpty()) {
         return targetStatus;
      }

      // Keeps the status that sorts lowest by getEnumValue() among this file and its sub-files,
      // skipping nulls. For example, with its own status null and sub-files at values B then A,
      // where A sorts before B, B is taken first and then replaced by A.
      for (String subFileName : subFiles) {
         UpdateSessionFile subFile = getSubFile(subFileName);

         TransferStatus subFileTargetStatus = subFile.getTargetTransferStatus();
         if (subFileTargetStatus == null) {
            continue;
         }

         if (targetStatus == null) {
            targetStatus = subFileTargetStatus;
            continue;
         }

         if (subFileTargetStatus.getEnumValue().compareTo(targetStatus.getEnumValue()) < 0) {
            targetStatus = subFile.getTargetTransferStatus();
         }
      }

      return targetStatus;
   }

   public void setTargetTransferStatus(TransferStatus targetTransferStatus) {
      this.targetTransferStatus = targetTransferStatus;
   }

   @Override
   public TransferError getTargetTransferError() {
      return targetTransferError;
   }

   public void setTargetTransferError(TransferError targetTransferError) {
      this.targetTransferError = targetTransferError;
   }

   @Override
   public Set<TransferError> getAllTargetTransferErrors() {
      Set<String> subFiles = getSubFileSet();
      if (subFiles.isEmpty()) {
         // With no sub-files the result is an immutable one-element set holding this file's own
         // error, even when that error is null.
         return Collections.singleton(getTargetTransferError());
      }

      // Starts as the immutable empty set and switches to a HashSet only when the first non-null
      // error is found. The result is therefore empty and immutable when there are no errors, and
      // a mutable HashSet otherwise.
      Set<TransferError> errors = Collections.emptySet();

      if (getTargetTransferError() != null) {
         errors = new HashSet<TransferError>();
         errors.add(getTargetTransferError());
      }
      for (String subFileName : subFiles) {
         UpdateSessionFile subFile = getSubFile(subFileName);

         if (subFile.getTargetTransferError() != null) {
            // This is true only while errors is still the initial empty set, because a new HashSet
            // always receives an element right away.
            if (errors.isEmpty()) {
               errors = new HashSet<TransferError>();
            }

            errors.add(subFile.getTargetTransferError());
         }
      }

      return errors;
   }

   @Override
   public FileChecksum getExpectedFileChecksum() {
      return expectedFileChecksum;
   }

   public void setExpectedFileChecksum(FileChecksum expectedFileChecksum) {
      this.expectedFileChecksum = expectedFileChecksum;
   }

   @Override
   public Long getExpectedSize() {
      return expectedSize;
   }

   public void setExpectedSize(Long expectedSize) {
      this.expectedSize = expectedSize;
   }

   @Override
   public Long getVersion() {
      return version;
   }

   public void setVersion(Long version) {
      this.version = version;
   }

   @Override
   public Long getGenerationNum() {
      return generationNum;
   }

   public void setGenerationNum(Long generationNum) {
      this.generationNum = generationNum;
   }

   @Override
   public Long getUsedSizeInBytes() {
      return usedSizeInBytes;
   }

   public void setUsedSizeInBytes(Long usedSizeInBytes) {
      this.usedSizeInBytes = usedSizeInBytes;
   }

   @Override
   public String getStoragePolicyId() {
      return storagePolicyId;
   }

   public void setStoragePolicyId(String storagePolicyId) {
      this.storagePolicyId = storagePolicyId;
   }

   @Override
   public String getDatastoreId() {
      return datastoreId;
   }

   public void setDatastoreId(String datastoreId) {
      this.datastoreId = datastoreId;
   }

   @Override
   public Set<String> getSubFileSet() {
      if (this.subFiles == null) {
         return Collections.emptySet();
      }
      // Returns the map's live key view, so names added to or removed from the map later show up
      // in it.
      return this.subFiles.keySet();
   }

   @Override
   public UpdateSessionFile getSubFile(String filename) {
      // Returns null when no map is set, the name is empty or the name is absent; a null filename
      // throws NullPointerException from isEmpty.
      if (this.subFiles != null && !filename.isEmpty()) {
         return this.subFiles.get(filename);
      }

      return null;
   }

   public Map<String, UpdateSessionFileImpl> getSubFiles() {
      if (this.subFiles == null) {
         return Collections.emptyMap();
      }
      // Returns the stored map itself, so callers that change it change this file's sub-files;
      // when unset, an immutable empty map is returned instead.
      return this.subFiles;
   }

   public void setSubFiles(Map<String, UpdateSessionFileImpl> subFiles) {
      this.subFiles = subFiles;
   }

   @Override
   public boolean isOptional() {
      return this.optional;
   }

   public void setOptional(boolean optional) {
      this.optional = optional;
   }

   /**
    * Set whether to keep the files during session fail/cancel. The value defaults to true.
    */
   public void setKeepInStorage(boolean keepInStorage) {
      this.keepInStorage = keepInStorage;
   }

   @Override
   public boolean keepInStorage() {
      return this.keepInStorage;
   }
}
