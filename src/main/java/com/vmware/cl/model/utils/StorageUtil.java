package com.vmware.cl.model.utils;

import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.replication.GroupMemberStorageEntity;
import com.vmware.cl.storage.validators.PathValidator;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.StorageBacking;
import com.vmware.contentinternal.library.Storage;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;

public class StorageUtil {

   private static final String DATASTORE_SCHEME = "ds://";

   private static final String PATH_SEPARATOR = "-ClsPathSeparator-";

   private StorageUtil() {
   }

   /**
    * Creates a new URI which is composed from two given URIs and will be used as
    * part of backing URI when storing both URIs.
    */
   public static URI createCompositeStorageUri(final URI localStorageUri, final URI remoteStorageUri) {
      // The local URI must not contain the separator, because readers split at its first
      // occurrence. URI.create throws IllegalArgumentException if the joined string is not valid
      // URI syntax.
      final String compositeStorageUri = localStorageUri + StorageUtil.PATH_SEPARATOR + remoteStorageUri;
      return URI.create(compositeStorageUri);
   }

   /**
    * Will throw an AssertionError if the model is not stored with remote
    * filesystem URI.
    */
   public static URI getRemoteFileSystemUri(final StorageModel storageModel) {
      final String compositeStorageUri = storageModel.getStorageUriFromDb().toString();
      // Limit 2 keeps any later separator inside the remote part.
      final String[] compositeStorageUriSplit = compositeStorageUri.split(PATH_SEPARATOR, 2);
      // Only checked with -ea. Without it, a value lacking the separator fails with
      // ArrayIndexOutOfBoundsException on the next line.
      assert (compositeStorageUriSplit.length == 2);

      return URI.create(compositeStorageUriSplit[1]);
   }

   public static boolean isRemoteUriStoredInDb(final StorageModel storageModel) {
      return isRemoteFileSystemBacking(storageModel);
   }

   public static boolean isRemoteFileSystemBacking(final StorageModel storageModel) {
      if (storageModel.getType().equals("Datastore")) {
         // Only file backings can hold a remote filesystem URI
         return false;
      }

      // Every type other than "Datastore" reaches this point. A null type already throws
      // NullPointerException above.
      assert (storageModel.getType().equals("file"));

      final String compositeStorageUri = storageModel.getStorageUriFromDb().toString();
      final String[] compositeStorageUriSplit = compositeStorageUri.split(PATH_SEPARATOR, 2);
      // A stored URI without the separator is never treated as a remote backing.
      if (compositeStorageUriSplit.length == 2) {
         final URI storageUri = URI.create(compositeStorageUriSplit[1]);
         if (PathValidator.isRemoteFileSystemUri(storageUri)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the storage URI which can be used in external APIs.<br>
    * The returned URI might be of a remote filesystem if one exists in this
    * StorageModel.
    */
   public static URI getExternalStorageUriIfAvailable(final StorageModel storageModel) {
      if (isRemoteFileSystemBacking(storageModel)) {
         return getRemoteFileSystemUri(storageModel);
      } else {
         // For non-remote FS backing and for Datastore URI, we just use the model's
         // storage URI.
         return storageModel.getStorageUri();
      }
   }

   /**
    * Will throw an AssertionError if the model has no storage URI.
    *
    * @param storageModel the storage model to convert
    */
   public static StorageBacking toStorageBacking(final StorageModel storageModel) {
      final StorageBacking backing = new StorageBacking();
      final URI storageUri = storageModel.getStorageUri();

      assert (storageUri != null);

      // File and NFS URIs become OTHER. Any other scheme is treated as a datastore URI of the form
      // "Datastore:<id>".
      if (PathValidator.isFileScheme(storageUri) || PathValidator.isNfsScheme(storageUri)) {
         backing.setType(StorageBacking.Type.OTHER);
         backing.setStorageUri(getExternalStorageUriIfAvailable(storageModel));
      } else {
         backing.setType(StorageBacking.Type.DATASTORE);
         // Drops the first 10 characters without checking the prefix, e.g. "Datastore:ds-1" gives
         // "ds-1".
         backing.setDatastoreId(storageUri.toString().substring("Datastore:".length()));
      }

      return backing;
   }

   public static StorageModel toStorageModel(final StorageBacking storageBacking) {
      final StorageModel storageModel = new StorageModel();
      // A new id is generated on each call, so converting the same backing twice yields two
      // distinct models.
      storageModel.setId(ClsIdUtils.generateId());
      storageModel.setStorageUri(getModifiedStorageUri(storageBacking));
      return storageModel;
   }

   private static URI getModifiedStorageUri(final StorageBacking backing) {
      if (StorageBacking.Type.OTHER.equals(backing.getType())) {
         return backing.getStorageUri();
      } else {
         // Rebuilds the stored form from the bare id, e.g. "ds-1" gives "Datastore:ds-1".
         return URI.create("Datastore:" + backing.getDatastoreId());
      }
   }

   public static StorageBacking toStorageBacking(final GroupMemberStorageEntity storageEntity) {
      final URI storageUri = storageEntity.getStorageUri();

      final StorageBacking backing = new StorageBacking();
      if (PathValidator.isFileScheme(storageUri) || PathValidator.isNfsScheme(storageUri)) {
         // Filesystem backing
         backing.setType(StorageBacking.Type.OTHER);
         backing.setStorageUri(storageUri);
      } else {
         // DS backing
         backing.setType(StorageBacking.Type.DATASTORE);
         backing.setDatastoreId(storageUri.toString().substring(DATASTORE_SCHEME.length()));
      }
      return backing;
   }

   public static Storage toStorage(StorageModel model) {
      Storage storage = new Storage();
      final URI storageUri = model.getStorageUri();

      assert (storageUri != null);

      // Branches on the model type rather than the URI scheme.
      if ("Datastore".equals(model.getType())) {
         String strippedStorageUri = storageUri.toString().substring("Datastore:".length());
         if (ClsIdUtils.hasServerGuid(strippedStorageUri)) {
            strippedStorageUri = ClsIdUtils.stripServerGuidStr(strippedStorageUri);
         }
         storage.setStorageUri(URI.create(DATASTORE_SCHEME + strippedStorageUri));
      } else { // file storage
         storage.setStorageUri(storageUri);
      }

      return storage;
   }

   public static Path getLibraryPath(final URI storageUri, final URI libraryId) {

      // Paths.get requires an absolute URI whose scheme has an installed filesystem provider, and
      // throws otherwise.
      final Path storagePath = Paths.get(storageUri);
      final String libraryUUID = ClsIdUtils.toUuidStr(libraryId);
      return storagePath.resolve(storagePath).resolve(libraryUUID);
   }

   /**
    * This method will return the datastore ID without the scheme part.<br>
    * If the input datastore ID is empty, so is the returned one.<br>
    *
    * @param datastoreId the datastore ID to ensure.
    * @return a datastore ID without the scheme part.
    */
   private static String ensureDatastoreIdOnly(final String datastoreId) {
      // Null and "" are returned unchanged.
      if (StringUtils.isEmpty(datastoreId)) {
         return datastoreId;
      }

      if (datastoreId.startsWith("Datastore:")) {
         return datastoreId.substring("Datastore:".length());
      } else {
         return datastoreId;
      }
   }

   /**
    * Will compare two provided data store IDs for equality.<br>
    * Note: the provided datastore IDs must not be empty, otherwise an
    * {@link IllegalArgumentException} will be thrown.
    *
    * @param datastoreIdOne First datastore ID
    * @param datastoreIdTwo Second datastore ID
    * @return whether the two given datastore IDs are equal.
    */
   public static boolean isDatastoreIdEqual(String datastoreIdOne, String datastoreIdTwo) {
      if (StringUtils.isEmpty(datastoreIdOne) || StringUtils.isEmpty(datastoreIdTwo)) {
         throw new IllegalArgumentException("A given datastore ID is empty.");
      }

      // Normalising lets "Datastore:ds-1" equal "ds-1". The comparison stays case-sensitive.
      datastoreIdOne = StorageUtil.ensureDatastoreIdOnly(datastoreIdOne);
      datastoreIdTwo = StorageUtil.ensureDatastoreIdOnly(datastoreIdTwo);

      return datastoreIdOne.equals(datastoreIdTwo);
   }

}
