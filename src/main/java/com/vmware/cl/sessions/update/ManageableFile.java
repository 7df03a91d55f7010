package com.vmware.cl.sessions.update;

import java.io.Serializable;
import java.net.URI;
import java.util.Objects;

/**
 * {@link ManageableFile} provides identifier and storage information
 * for a file.
 */
public class ManageableFile implements Serializable {
   /** Default serial version id. */
   private static final long serialVersionUID = 1L;

   private String name;
   private URI uri;
   /**
    * Size is a boxed Long, so a file built with the no-arg constructor or setSize(null) has a null
    * size. Callers that unbox it must check for null first.
    */
   private Long size;
   private String storagePolicyId;
   private String datastoreId;


   public ManageableFile() {}

   /**
    * Creates a {@link ManageableFile}.
    *
    * @param name the file name
    * @param storagePolicyId the file storage policy id
    * @param uri the file uri
    * @param size the file size
    */
   public ManageableFile(String name, String storagePolicyId, URI uri, long size) {
      // This constructor never sets datastoreId, so it stays null until setDatastoreId is called.
      this.name = name;
      this.storagePolicyId = storagePolicyId;
      this.uri = uri;
      // The primitive long is autoboxed here, so this path never leaves size null.
      this.size = size;
   }

   /**
    * @return the name
    */
   public String getName() {
      return name;
   }

   /**
    * @param name the name to set
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * @return the uri
    */
   public URI getUri() {
      return uri;
   }

   /**
    * @param uri the uri to set
    */
   public void setUri(URI uri) {
      this.uri = uri;
   }

   /**
    * @return the size
    */
   public Long getSize() {
      return size;
   }

   /**
    * @param size the size to set
    */
   public void setSize(Long size) {
      this.size = size;
   }

   /**
    * @return the storagePolicyId
    */
   public String getStoragePolicyId() {
      return storagePolicyId;
   }

   /**
    * @param storagePolicyId the storagePolicyId to set
    */
   public void setStoragePolicyId(String storagePolicyId) {
      this.storagePolicyId = storagePolicyId;
   }

   /**
    * @return the datastoreId
    */
   public String getDatastoreId() {
      return datastoreId;
   }

   /**
    * @param datastoreId the datastoreId to set
    */
   public void setDatastoreId(String datastoreId) {
      this.datastoreId = datastoreId;
   }
   /**
    * Returns true if the given object is equivalent to this
    * {@link ManageableFile}.
    *
    * @param other reference object with which to compare.
    * @return {@code true} if and only if this {@link ManageableFile}
    *         is equivalent to the given object, {@code false}
    *         otherwise.
    */
   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      // A null argument fails this check and returns false. Subclasses also pass, so equality
      // holds across them when all five fields match.
      if (!(other instanceof ManageableFile)) {
         return false;
      }
      final ManageableFile otherFile = (ManageableFile)other;
      if (!Objects.equals(name, otherFile.getName()) ||
          !Objects.equals(uri, otherFile.getUri()) ||
          !Objects.equals(size, otherFile.getSize()) ||
          !Objects.equals(storagePolicyId, otherFile.getStoragePolicyId()) ||
          !Objects.equals(datastoreId, otherFile.getDatastoreId())) {
         return false;
      }
      return true;
   }

   /**
    * Returns the hash code value for this {@link ManageableFile}.
    *
    * @return hash code value for this {@link ManageableFile}.
    */
   @Override
   public int hashCode() {
      // This must hash exactly the fields that equals compares. Every field has a setter, so
      // changing one after the file is placed in a HashSet or HashMap key makes it unfindable.
      return Objects.hash(name, uri, size, storagePolicyId, datastoreId);
   }

   /**
    * Returns the file as a String.
    * <br>
    * The returned string will be formatted as follows:
    * [name=name, uri=uri, size=size, storagePolicyId=storagePolicyId, datastoreId=datastoreId]
    *
    * @return one-line string representation of a file.
    */
   @Override
   public String toString() {
      // Null fields are printed as the text "null", not left out.
      return new StringBuilder()
         .append("[name=")
         .append(name)
         .append(", uri=")
         .append(uri)
         .append(", size=")
         .append(size)
         .append(", storagePolicyId=")
         .append(storagePolicyId)
         .append(", datastoreId=")
         .append(datastoreId)
         .append("]")
         .toString();
   }
}
