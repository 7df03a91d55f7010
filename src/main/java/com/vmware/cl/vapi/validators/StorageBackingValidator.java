/*
 * Validates a content library storage backing supplied on create, throwing an InvalidArgument
 * error built by VapiErrorBuilder at the first rule that fails. validateCreate checks that a type
 * is present and hands off to checkStorageSource, which branches on the type. A DATASTORE backing
 * goes through required, VMODL-ID and colon-count checks on its datastore ID. An OTHER backing
 * goes through required and primitive checks on its URI, then checkStorageUri's length and
 * per-scheme rules. Whether file URIs are accepted at all is read from the shared global
 * configuration on every call, so changing that setting changes the result without rebuilding the
 * validator.
 */
package com.vmware.cl.vapi.validators;

import static com.vmware.cl.validators.ValidatorConstants.MAX_STORAGE_PATH_LENGTH;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.utils.GlobalConfigPropertiesUtils;
import com.vmware.content.library.StorageBacking;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageBackingValidator extends BaseValidator {
    /**
     * Field names passed into error messages so the caller sees which input was rejected.
     */
    final String FIELD_TYPE = "type";
    final String FIELD_DATASTORE_ID = "datastoreId";
    final String FIELD_STORAGE_URI = "storageUri";
    private static final String URI_SCHEME_FILE = "file";
    private static final String URI_SCHEME_NFS = "nfs";
    private static final String URI_SCHEME_SMB = "smb";
    /**
     * Characters refused anywhere in the whole file URI string, not only in its path.
     */
    private static final char[] FILE_URI_RESTRICTED_CHARACTERS = new char[]{'#', '?'};
    /**
     * Characters refused anywhere in an nfs URI string; this scan runs before the host check, so
     * an nfs URI failing both reports nfs_invalid_uri either way.
     */
    private static final char[] NFS_URI_RESTRICTED_CHARACTERS = new char[]{'|', '&', ';', '\\', '>', '"', '\''};

    private final GlobalConfigPropertiesUtils globalConfig;
    private final PrimitiveTypeValidator primitiveTypeValidator;

    @Autowired
    public StorageBackingValidator(GlobalConfigPropertiesUtils globalConfig,
                                   PrimitiveTypeValidator primitiveTypeValidator) {
        this.globalConfig = globalConfig;
        this.primitiveTypeValidator = primitiveTypeValidator;
    }

    public void validateCreate(StorageBacking backing) {
        // A null backing is treated as not supplied and passes with no checks.
        if (backing == null)
            return;

        // Type presence is checked here because checkStorageSource itself returns silently on a
        // null type.
        validateRequired(backing.getType(), FIELD_TYPE);
        checkStorageSource(backing);
    }

    /**
     * Validates the type-specific fields of the storage backing.
     */
    private void checkStorageSource(StorageBacking backing) {
        StorageBacking.Type type = backing.getType();
        if (type == null) {
            return;
        }

        // A DATASTORE backing requires a valid datastoreId.
        if (StorageBacking.Type.DATASTORE.equals(type)) {
            // Presence is checked before format, so a missing ID reports the missing field rather
            // than an invalid ID.
            primitiveTypeValidator.validateRequired(backing.getDatastoreId(), InvalidArgument.class
                    , MessageKeys.validate_missing_required_field, FIELD_DATASTORE_ID);
            primitiveTypeValidator.validateIDIsVmodlID(backing.getDatastoreId(), InvalidArgument.class, MessageKeys.invalid_datastore_id, backing.getDatastoreId());
            // After the VMODL-ID check, checkDatastoreId adds the empty and colon-part limits.
            checkDatastoreId(backing.getDatastoreId());
        }
        // An OTHER backing requires a valid storageUri.
        else if (StorageBacking.Type.OTHER.equals(type)) {
            primitiveTypeValidator.validateRequired(backing.getStorageUri(), FIELD_STORAGE_URI);
            primitiveTypeValidator.validate(backing.getStorageUri());
            checkStorageUri(backing.getStorageUri());
        } else {
            // Any type other than DATASTORE or OTHER is rejected, and the error names the type.
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_storage_backing_invalid_type, type);
        }
    }

    /**
     * Perform storage URI validations.
     */
    private void checkStorageUri(URI storageUri) {
        // The whole URI string is measured and scanned below, so the scheme, host, query and
        // fragment all count toward the length limit and the character checks.
        String uriString = storageUri.toString();

        // Reject URIs longer than the supported maximum length.
        if(uriString.length() > MAX_STORAGE_PATH_LENGTH) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.string_too_long, FIELD_STORAGE_URI, MAX_STORAGE_PATH_LENGTH);
        }

        // Scheme matching ignores case, so FILE, Nfs and SMB all qualify. A URI with no scheme has
        // a null getScheme(), matches no branch and ends in the unsupported-scheme error.
        if (URI_SCHEME_FILE.equalsIgnoreCase(storageUri.getScheme())) {
            // validate that local file system creation is enabled
            if (!globalConfig.isClsLocalFileSystemBackingsEnabled()) {
                // When local file system backings are disabled, the file scheme gets the same
                // unsupported-scheme error as an unknown scheme.
                throw VapiErrorBuilder.build(
                        InvalidArgument.class
                        , MessageKeys.validate_storage_backing_invalid_uri_scheme
                        , uriString
                        , storageUri.getScheme()
                );
            }
            if (StringUtils.containsAny(uriString, FILE_URI_RESTRICTED_CHARACTERS)) {
                throw VapiErrorBuilder.build(InvalidArgument.class
                        , MessageKeys.validate_storage_backing_invalid_file_uri
                        , uriString
                );
            }
        } else if (URI_SCHEME_NFS.equalsIgnoreCase(storageUri.getScheme())) {
            if (StringUtils.containsAny(uriString, NFS_URI_RESTRICTED_CHARACTERS)) {
                throw VapiErrorBuilder.build(
                        InvalidArgument.class
                        , MessageKeys.nfs_invalid_uri
                        , uriString
                );
            }

            if (storageUri.getHost() == null) {
                throw VapiErrorBuilder.build(
                    InvalidArgument.class
                    , MessageKeys.nfs_invalid_uri
                    , uriString
                );
            }
        } else if (URI_SCHEME_SMB.equalsIgnoreCase(storageUri.getScheme())) {
            // smb URIs get only this host check, with no restricted-character scan.
            if (storageUri.getHost() == null) {
                throw VapiErrorBuilder.build(
                    InvalidArgument.class
                    , MessageKeys.smb_invalid_uri
                    , uriString
                );
            }
        } else {
            // Only file, nfs and smb schemes are supported.
           throw VapiErrorBuilder.build(
                   InvalidArgument.class
                   , MessageKeys.validate_storage_backing_invalid_uri_scheme
                   , uriString
                   , storageUri.getScheme()
           );
        }
    }


    /**
     * Rejects an empty datastoreId or one with more than two colon-separated parts.
     */
    private void checkDatastoreId(String datastoreId) {
        // The part count comes from splitting on ':'. For example, ds:a:b yields three parts and
        // is rejected, while ds:a yields two and passes. An empty string still splits into one
        // part, so it needs the separate isEmpty test.
        int numStrings =  datastoreId.split(":").length;
        if (datastoreId.isEmpty() ||
                numStrings > 2 ){
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_datastore_id
                    , datastoreId);
        }
    }
}
