/*
 * Persists a storage backing in cl_storage: an id, a URI and a type that is derived from the URI.
 * setStorageUri sets both the URI and its type. For non-Datastore types, getStorageUri removes any
 * unique suffix, while getStorageUriFromDb returns the raw stored value. equals and hashCode use
 * the raw value, so two backings with the same path but different suffixes are not equal.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.springframework.core.style.ToStringCreator;

@Entity
@Table(name = "cl_storage")
public class StorageModel implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Marks where a unique suffix begins in a stored URI. getStorageUri splits on it as a regular
    * expression; this text has no metacharacters.
    */
   public static final String CLS_PATH_SEPARATOR = "-ClsPathSeparator-";
   public static final String STORAGE_TYPE_DATASTORE = "Datastore";
   public static final String STORAGE_TYPE_FILE = "file";
   public static final String URI_PREFIX_DATASTORE = STORAGE_TYPE_DATASTORE+":";

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   /**
    * Only setStorageUri sets this, so it must be called before getStorageUri or toString, which
    * would otherwise fail on a null type.
    */
   @Column(nullable = false)
   private String type;

   /*
    * The stored uri may carry a unique suffix after CLS_PATH_SEPARATOR.
    */
   @Column(nullable = false)
   private URI storageUri;

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public String getType() {
      return type;
   }

   public void setStorageUri(URI uri) {
      this.storageUri = uri;
      this.type = uri.getScheme();
   }

   /*
    * Datastore uris are returned as stored. For other types the unique
    * suffix is removed and the actual path is returned:
    * "file://autoSync/aa-ClsPathSeparator-3459833332" will return "file://autoSync/aa"
    */
   public URI getStorageUri() {
      // The comparison is case-sensitive, so a "datastore:" scheme takes the suffix-stripping
      // path.
      if (type.equals(STORAGE_TYPE_DATASTORE)) {
         return storageUri;
      }
      // If the separator is absent, split returns the whole string as element 0, and the URI comes
      // back unchanged.
      String fileUri = storageUri.toString().split(CLS_PATH_SEPARATOR)[0];
      return URI.create(fileUri);
   }

   public URI getStorageUriFromDb() {
      return storageUri;
   }

   @Override
   public String toString() {
      return new ToStringCreator(this)
         .append("id", id)
         .append("storageUri", getStorageUri())
         .toString();
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof StorageModel)) {
         return false;
      }
      StorageModel otherStorage = (StorageModel) other;
      // Compares the raw stored URI, suffix included, so that it agrees with hashCode, which
      // hashes the same three fields.
      if (Objects.equals(otherStorage.getType(), this.type) &&
            Objects.equals(this.id, otherStorage.getId()) &&
               Objects.equals(this.storageUri, otherStorage.getStorageUriFromDb())) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.id,
            this.type, this.storageUri);
   }

   /**
    * Builds a model that holds only an id. type and storageUri stay null until setStorageUri is
    * called.
    */
   public static StorageModel withId(URI id) {
      StorageModel model = new StorageModel();
      model.id = id;
      return model;
   }
}
