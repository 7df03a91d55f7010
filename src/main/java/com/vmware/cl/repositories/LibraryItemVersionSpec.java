/*
 * Serializable value holding a library item id, an optional content version, a set of added file
 * specs and a set of removed file names. The file sets are created on first access, so callers get
 * a modifiable empty set rather than null, and changes made through it stay in the spec.
 */
package com.vmware.cl.repositories;

import java.io.Serializable;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public class LibraryItemVersionSpec implements Serializable {
   private static final long serialVersionUID = 1L;

   private URI libraryItemId;
   private String contentVersion;
   private Set<AddedFileSpec> addedFiles;
   private Set<String> removedFiles;

   /**
    * Leaves every field null; the getters then supply empty sets for the file collections.
    */
   protected LibraryItemVersionSpec()
   {
   }

   public LibraryItemVersionSpec(final URI libraryItemId,
                                 final String contentVersion,
                                 final Set<AddedFileSpec> addedFiles,
                                 final Set<String> removedFiles) {
      this.libraryItemId = libraryItemId;
      this.contentVersion = contentVersion;
      this.addedFiles = addedFiles;
      this.removedFiles = removedFiles;
   }

   public String getContentVersion() {
      return contentVersion;
   }

   public boolean isContentVersionSpecified() {
      // Both null and the empty string count as unspecified, while a blank string such as a single
      // space counts as specified.
      if (contentVersion != null && !"".equals(contentVersion)) {
         return true;
      }
      return false;
   }

   public URI getLibraryItemId() {
      return libraryItemId;
   }

   public Set<AddedFileSpec> getAddedFiles() {
      // The new set is stored in the field, so later calls return the same instance and additions
      // made through the getter are kept.
      if (addedFiles == null) {
         addedFiles = new HashSet<AddedFileSpec>(0);
      }
      return addedFiles;
   }

   public Set<String> getRemovedFiles() {
      if (removedFiles == null) {
         removedFiles = new HashSet<String>(0);
      }
      return removedFiles;
   }

   /**
    * Pairs a file name with its version string, both fixed at construction; equals and hashCode
    * are not overridden, so sets of these compare entries by identity.
    */
   public static class AddedFileSpec implements Serializable {
      private static final long serialVersionUID = 1L;

      private final String fileName;
      private final String version;

      public AddedFileSpec(String fileName, String version) {
         this.fileName = fileName;
         this.version = version;
      }

      public String getFileName() {
         return fileName;
      }

      public String getVersion() {
         return version;
      }
   }
}
