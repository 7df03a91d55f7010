package com.vmware.cl.storage.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.mount.utils.NfsUriUtil;
import com.vmware.cl.mount.utils.SmbUriUtil;
import com.vmware.cl.utils.GlobalConfigPropertiesUtils;
import com.vmware.cl.utils.SystemUtils;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.io.IOException;
import java.net.URI;
import java.nio.file.AccessMode;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.spi.FileSystemProvider;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates storage backing URIs for libraries. Checks that depend on the host OS branch on
 * SystemUtils, and failures are thrown as InvalidArgument errors.
 */
@Component
public class PathValidator {

    private static final Logger logger = LoggerFactory.getLogger(PathValidator.class);

    /**
     * URI scheme used for local filesystem-type backings.
     */

    private static final String URI_SCHEME_FILE = "file";

    /**
     * URI scheme used for Datastore-style backings.
     */
    private static final String URI_SCHEME_DATASTORE = "ds";

    /**
     * Either character in a file URI string marks the start of a query or fragment, so the rest
     * would not be part of the path.
     */
    private static final String CHARACTER_HASH = "#";
    private static final String CHARACTER_QUESTION_MARK = "?";

    /**
     * Characters that are not allowed in an NFS URI.
     */
    private static final char[] NFS_URI_RESTRICTED_CHARACTERS = { '|', '&', ';', '\\', '>', '"', '\'' };

    @Autowired
    private GlobalConfigPropertiesUtils globalConfigPropertiesUtils;

    /**
     * A Windows share counts as remote here only as a UNC form, because local drive paths are
     * tested with local backings disabled.
     */
    public static boolean isRemoteFileSystemUri(URI storageUri) {
        if (!isNfsScheme(storageUri) && !isSmbScheme(storageUri) && !isRemoteWindowsShare(storageUri)) {
            // We do not support this scheme
            return false;
        }
        return true;
    }

    /**
     * Check if URI refers to remote file system.
     * @param fileUri uri
     * @return true if the uri is of a remote file system, false otherwise.
     */
    public static boolean isFileUriRemote(URI fileUri) {
        assert fileUri != null;
        if (SystemUtils.isServerWindows()) {
            return isRemoteWindowsShare(fileUri);
        } else {
            return checkIfMountedOnLinux(fileUri.getPath());
        }
    }

    public static boolean isFileScheme(URI storageUri) {
        return URI_SCHEME_FILE.equalsIgnoreCase(storageUri.getScheme());
    }

    public static boolean isDatastoreScheme(URI storageUri) {
        return URI_SCHEME_DATASTORE.equalsIgnoreCase(storageUri.getScheme());
    }

    public static boolean isNfsScheme(URI storageUri) {
        return NfsUriUtil.isNfsScheme(storageUri);
    }

    public static boolean isSmbScheme(URI storageUri) {
        return SmbUriUtil.isSmbScheme(storageUri);
    }

    public static boolean isRemoteWindowsShare(URI storageUri) {
        // Passing false means a drive-letter or plain local path is never reported as a share.
        if (isValidWindowsShareUri(storageUri, false)) {
            return true;
        } else {
            // The entity is not a UNC share, e.g. a local Windows path
            return false;
        }
    }

    /**
     * Asserts only run with -ea. Without them a non-file URI is checked the same way.
     */
    public void checkStorageUriFileSchemeForSpecialCharacters(String libraryName, URI storageUri) {
        assert isFileScheme(storageUri) : "Not a valid file URI: " + storageUri;
        String uriString = storageUri.toString();
        if (!uriString.contains(CHARACTER_HASH) && !uriString.contains(CHARACTER_QUESTION_MARK)) {
            // No problem
        } else {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_storage_backing_invalid_characters_hash_and_question_mark, storageUri, libraryName);
        }
    }

    public void checkIfFileBackingIsAccessible(String libraryName, URI storageUri) {
        assert isFileScheme(storageUri) : "Not a valid file URI: " + storageUri;

        Path storagePath;
        try {
            storagePath = Paths.get(storageUri);
        } catch (InvalidPathException e) {
            String causeMsg = e.getLocalizedMessage();
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_storage_backing_invalid_path, storageUri, libraryName,
                    causeMsg == null ? "" : causeMsg);

        }

        // Existence is tested before the directory check so that a missing path gets its own
        // message.
        if (!Files.exists(storagePath)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_storage_backing_does_not_exist, storagePath, libraryName);
        }

        if (!Files.isDirectory(storagePath)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_storage_backing_not_a_directory, storagePath, libraryName);
        }

        if (!Files.isWritable(storagePath)) {
            // Files.isWritable only returns false, so checkAccess is called just to log the
            // underlying reason. The error is thrown whether or not checkAccess itself fails.
            try {
                FileSystemProvider provider = storagePath.getFileSystem().provider();
                provider.checkAccess(storagePath, AccessMode.WRITE);
            } catch (IOException e) {
                logger.error("Library storage URI is not writable, underlying error is:", e);
            }
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_storage_backing_no_write_access, storagePath, libraryName);
        }
    }

    public void checkNfsUri(URI nfsUri) {
        // The platform is checked first, so on other servers the URI content is never inspected.
        if (!SystemUtils.isServerLinux()) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.nfs_mount_support_cloudvm_only, nfsUri);
        }
        if (StringUtils.containsAny(nfsUri.toString(), NFS_URI_RESTRICTED_CHARACTERS)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.nfs_invalid_uri, nfsUri);
        }
        if (!NfsUriUtil.containsValidVersionParameter(nfsUri)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.nfs4_invalid_version, nfsUri);
        }
    }

    public void checkIfValidFileBacking(String libraryName, URI storageUri) {

        if (SystemUtils.isServerWindows()) {
            checkIfValidWindowsShareUri(storageUri);
            checkIfFileBackingIsAccessible(libraryName, storageUri);
        } else {
            // The catch covers the whole block. InvalidPathException is a subclass of
            // IllegalArgumentException and is caught as well.
            try {
                Path storagePath = Paths.get(storageUri);

                // The entity is a Linux mount - we are okay to proceed
                if (checkIfMountedOnLinux(storagePath.toString())) {
                    checkIfFileBackingIsAccessible(libraryName, storageUri);
                } else if (isValidWindowsShareUri(storageUri, false)) {
                    // The entity is a Windows share - we do not handle in this code path
                } else if (!globalConfigPropertiesUtils.isClsLocalFileSystemBackingsEnabled()) {
                    throw VapiErrorBuilder.build(InvalidArgument.class,
                            MessageKeys.local_file_system_storage_backings_not_supported, libraryName, storageUri.toString());
                } else {
                    checkIfFileBackingIsAccessible(libraryName, storageUri);
                }
            } catch (IllegalArgumentException e) {
                // The URI cannot be turned into a local path, e.g. a Windows share
                checkIfValidWindowsShareUri(storageUri);
            }
        }
    }

    private void checkIfValidWindowsShareUri(URI storageUri) {
        // Local paths pass only when local file system backings are enabled.
        if (!isValidWindowsShareUri(storageUri, globalConfigPropertiesUtils.isClsLocalFileSystemBackingsEnabled())) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.windows_share_invalid_uri, storageUri.toString());
        }
    }

    /**
     * Validate that this {@link URI} is a valid Windows share URI, either:
     *     - A local path if local file system backings are enabled
     *     - A Windows UNC path
     *
     * @param storageUri - The URI to validate
     * @param enableLocalFileSystemBackings - Whether local paths are accepted
     * @return True if valid, otherwise false
     */
    public static boolean isValidWindowsShareUri(URI storageUri, boolean enableLocalFileSystemBackings) {
        String authority = storageUri.getAuthority();
        if (authority != null && Pattern.matches("[a-zA-Z]:.*", authority)) {
            return enableLocalFileSystemBackings;
        }
        // If no "authority" is part of the URI and the path does not start with
        // "//" or "/\\\\", it is not a UNC path and only valid as a local path.
        if (authority == null) {
            // This assumes a hierarchical URI, which has a path.
            String storagePath = storageUri.getPath();
            if (!storagePath.startsWith("//") && !storagePath.startsWith("/\\\\")) {
                return enableLocalFileSystemBackings;
            }
        }
        // A host authority, or a path starting with "//" or "/\\", is treated as a UNC share
        // whatever the flag.
        return true;
    }

    /**
     * Looks through all file stores of type NFS or SMB and checks if a given path is contained within one of
     * their mount points.
     *
     * @param storagePath to check in
     * @return true if the given path is contained in a mount point of type NFS or SMB.
     */
    private static boolean checkIfMountedOnLinux(String storagePath) {
        assert !SystemUtils.isServerWindows();

        for (FileStore fs : FileSystems.getDefault().getFileStores()) {

            if (!NfsUriUtil.isNfsMount(fs.type()) && !SmbUriUtil.isSmbMount(fs.type())) {
                // We only care about checking NFS and SMB mounts
                continue;
            }

            /*
             * Example fs.toString() output:
             *     "/srv/cb/test (203.0.113.10:/srv/cb/test)"
             *
             * In the above example:
             * - "203.0.113.10:/srv/cb/test" is the remote server share
             * - "/srv/cb/test" is the local mount point
             */
            String mountInfo = fs.toString();
            String remoteFsShare = fs.name();
            String mountPoint = mountInfo.replace("(" + remoteFsShare + ")", "").trim();

            // This compares whole path components, not a plain string prefix.
            if (Paths.get(storagePath).startsWith(Paths.get(mountPoint))) {
                // Found mount point containing storage path
                return true;
            }
        }
        return false;
    }

}
