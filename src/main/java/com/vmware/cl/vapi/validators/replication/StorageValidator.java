/*
 * Checks a storage location URI before a replica member is created: it enforces a maximum length,
 * then applies a rule chosen by the case-insensitive scheme. File and NFS URIs are scanned for
 * forbidden characters, datastore URIs must carry a non-empty ID with at most one colon, and a URI
 * without a scheme is rejected.
 */
package com.vmware.cl.vapi.validators.replication;

import static com.vmware.cl.validators.ValidatorConstants.MAX_STORAGE_PATH_LENGTH;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.vapi.validators.BaseValidator;
import com.vmware.contentinternal.library.Storage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class StorageValidator extends BaseValidator {

   private static final String URI_SCHEME_FILE = "file";

   private static final String URI_SCHEME_NFS = "nfs";

   private static final String URI_SCHEME_DS = "ds";

   private static final String DS_SCHEME_PREFIX = "ds://";

   private static final char[] FILE_URI_RESTRICTED_CHARACTERS = {'#', '?',};

   private static final char[] NFS_URI_RESTRICTED_CHARACTERS = {'|', '&', ';', '\\', '>', '"', '\'',};

   /**
    * Expects the storage and its URI to be non-null, as GroupMemberApiValidator checks before
    * calling; the length limit applies to every scheme.
    */
   public void validateCreate(Storage storage) {
      URI storageUri = storage.getStorageUri();

      String uri = storage.getStorageUri().toString();

      if (uri.length() > MAX_STORAGE_PATH_LENGTH) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.string_too_long,
                 new Object[]{"storageUri", MAX_STORAGE_PATH_LENGTH});
      }

      if (URI_SCHEME_FILE.equalsIgnoreCase(storageUri.getScheme())) {
         if (StringUtils.containsAny(uri, FILE_URI_RESTRICTED_CHARACTERS)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.validate_storage_backing_invalid_file_uri, new Object[]{uri});
         }
      } else if (URI_SCHEME_NFS.equalsIgnoreCase(storageUri.getScheme())) {
         if (StringUtils.containsAny(uri, NFS_URI_RESTRICTED_CHARACTERS)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.nfs_invalid_uri,
                    new Object[]{uri});
         }
      } else if (URI_SCHEME_DS.equalsIgnoreCase(storageUri.getScheme())) {
         // The datastore id follows the prefix and holds at most one ':' separator
         String datastoreId = uri.substring(DS_SCHEME_PREFIX.length());
         if (datastoreId.isEmpty() || datastoreId.split(":").length > 2) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_datastore_id,
                    new Object[]{datastoreId});
         }
      } else if (storageUri.getScheme() == null) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
                 MessageKeys.validate_storage_backing_invalid_uri_scheme,
                 new Object[]{uri, storageUri.getScheme()});
      }
   }
}
