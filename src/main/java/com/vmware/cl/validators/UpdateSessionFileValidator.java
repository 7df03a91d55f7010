/*
 * Validates files added to a library item update session: where a pulled file may come from,
 * whether its name repeats, and the order of manifest and certificate files. For a PULL source,
 * the endpoint is converted to a transfer endpoint and its scheme is limited to http, https or ds.
 * Local file URIs are refused. Non-HTTP sources need the storage import privilege on the library
 * item, and ds sources also need browse and file-management privileges on the datastore. Privilege
 * checks use the current user and groups from the security context. Each check throws a vAPI error
 * on failure and otherwise returns.
 */
package com.vmware.cl.validators;

import static com.vmware.cl.validators.ValidatorConstants.DS;
import static com.vmware.cl.validators.ValidatorConstants.HTTP;
import static com.vmware.cl.validators.ValidatorConstants.HTTPS;
import static com.vmware.content.library.item.updatesession.FileTypes.SourceType.PULL;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import com.vmware.cl.activities.sessions.converters.ClsTransferEndpointConverter;
import com.vmware.cl.authz.AuthorizationService;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.impl.UpdateSessionFileImpl;
import com.vmware.cl.sessions.update.impl.UpdateSessionInfoImpl;
import com.vmware.cl.storage.validators.PathValidator;
import com.vmware.cl.utils.file.ExtensionUtils;
import com.vmware.content.library.item.updatesession.FileTypes.AddSpec;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcde.common.services.pools.ResourceModelClient;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcde.util.PooledAutoCloseFactory.PooledAutoClose;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.common.impl.SecurityContextHolder;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpdateSessionFileValidator {
    private static final Logger logger = LoggerFactory.getLogger(UpdateSessionFileValidator.class);
    /**
     * These privilege ids are handed to the authorization service together in a single
     * hasPrivileges call, the first for the library item and the second for the datastore.
     */
    private static final String[] STORAGE_PRIVILEGES = {"ContentLibrary.ImportStorage"};
    private static final String[] DATASTORE_PRIVILEGES = {"Datastore.Browse", "Datastore.FileManagement"};
    /**
     * A file name that is already in the session is rejected only when it ends in one of these
     * extensions.
     */
    private static final List<String> UPDATE_UNSUPPORTED_FILE_TYPES = Arrays.asList(".mf", ".cert");

    @Autowired
    private ClsTransferEndpointConverter clsTransferEndpointConverter;

    @Autowired
    private AuthorizationService authorizationService;

    @Autowired
    @Qualifier("resourceModelClientPooledAutoCloseFactory")
    private PooledAutoCloseFactory<ResourceModelClient> dataServiceClientFactory;

    /**
     * Performs validation for UpdateSession source endpoint and source type
     */
    public void checkSourceEndpoint(final UpdateSessionInfo updateSessionInfo, AddSpec addSpec) {
        // Only pulled files have a remote source to vet, so any other source type returns without
        // checks.
        if (PULL.equals(addSpec.getSourceType())) {
            assert addSpec.getSourceEndpoint() != null;
            TransferEndpoint remoteEndpoint = clsTransferEndpointConverter.convert(addSpec.getSourceEndpoint());
            final String sourceScheme = remoteEndpoint.getUri().getScheme();
            // The scheme check runs first, so the local-file and privilege checks below only see
            // http, https or ds URIs. A URI without a scheme yields null here and is rejected.
            if (!isUriSchemeSupported(sourceScheme)) {
                logger.error("Attempting to add file from {} which does not start with https(s) or ds. This is not allowed due to security concerns.", remoteEndpoint.getUri());
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.unsupported_uri_scheme);
            }
            checkIfLocalStorage(remoteEndpoint);
            checkRemoteAccessPrivileges(updateSessionInfo, remoteEndpoint);
        }
    }

    /**
     * Checks if session already has a file name associated.
     */
    public void checkIfNewSessionFile(final UpdateSessionInfo updateSessionInfo, AddSpec addSpec) {
        // When no file of this name is in the session, the name is new and passes. When one
        // exists, only a .mf or .cert name is rejected, and a repeated name with any other
        // extension passes this check.
        UpdateSessionFile existingFile = updateSessionInfo.getUpdateFile(addSpec.getName(), true);
        if (existingFile != null) { // Check for file name-type
            if (ExtensionUtils.hasFileExtension(addSpec.getName(), UPDATE_UNSUPPORTED_FILE_TYPES)) {
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.update_session_file_already_exists_error, addSpec.getName(), updateSessionInfo.getId());
            }
        }
    }

    //Update files must be added in the order: Manifest(.mf), Certificate(.cert), then remaining files
    public void checkIfFilePolicyViolated(UpdateSessionInfoImpl session, AddSpec addSpec) {
        // A null session has no files to order against, so the ordering policy is not applied.
        if (session == null) {
            return;
        }

        Map<String, UpdateSessionFileImpl> filesMap = session.getFileMap();
        String currentFileName = addSpec.getName();

        if (isFilePolicyViolated(currentFileName, filesMap)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.file_in_wrong_order_error, addSpec.getName(), session.getId());
        }
    }

    /**
     * Only manifest and certificate names can break the order, and any other name returns false
     * whatever is present. Example: with an empty map, a .mf passes and a .cert fails. With the
     * map holding only "x.mf", a .cert passes but a second .mf fails. With "x.mf" and "x.cert"
     * present, a further .cert fails because the size is no longer 1.
     */
    private boolean isFilePolicyViolated(String currentFileName, Map<String, UpdateSessionFileImpl> filesMap) {
        assert isNotEmpty(currentFileName);
        //Manifest file must be the first update file
        if (ExtensionUtils.isManifestFile(currentFileName) && !filesMap.isEmpty()) {
            return true;
        }

        //Cert file must be the second update file (after manifest)
        if (ExtensionUtils.isCertificateFile(currentFileName) && (filesMap.isEmpty() || filesMap.size() != 1 || !ExtensionUtils.isManifestFile(filesMap.keySet().toArray()[0].toString()))) {
            return true;
        }

        return false;
    }

    private boolean isUriSchemeSupported(String uriScheme) {
        // The null test covers URIs without a scheme. The comparisons ignore case, so "HTTPS" or
        // "Ds" also pass.
        if (uriScheme != null && (HTTP.equalsIgnoreCase(uriScheme)
                || HTTPS.equalsIgnoreCase(uriScheme)
                || DS.equalsIgnoreCase(uriScheme))) {
            return true;
        }
        return false;
    }

    private void checkIfLocalStorage(TransferEndpoint endpoint) {
        URI sourceEndpointURI = endpoint.getUri();
        // A file-scheme URI is refused unless PathValidator reports it as remote. URIs with other
        // schemes pass this check untouched.
        if (PathValidator.isFileScheme(sourceEndpointURI) && !PathValidator.isFileUriRemote(sourceEndpointURI)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.update_session_import_unsupported_file_uri_local, sourceEndpointURI);
        }
    }

    private void checkRemoteAccessPrivileges(final UpdateSessionInfo updateSessionInfo, TransferEndpoint endpoint) {
        String sourceScheme = endpoint.getUri().getScheme();
        // HTTP and HTTPS sources skip all privilege checks. For any other scheme, the storage
        // import privilege on the session's library item is checked first. Only after that does a
        // ds source get its datastore check, so the datastore lookup is not done for a user who
        // already lacks storage access.
        if (!HTTP.equalsIgnoreCase(sourceScheme) && !HTTPS.equalsIgnoreCase(sourceScheme)) {
            if (!hasStorageAccess(updateSessionInfo.getLibraryItemId(), SecurityContextHolder.getUsername(), SecurityContextHolder.getGroupNames())) {
                throw VapiErrorBuilder.build(Unauthorized.class, MessageKeys.update_session_import_storage_unauthorized);
            }
            if (DS.equalsIgnoreCase(sourceScheme) && !hasDataStoreAccess(endpoint.getUri(), SecurityContextHolder.getUsername(), SecurityContextHolder.getGroupNames())) {
                throw VapiErrorBuilder.build(Unauthorized.class, MessageKeys.update_session_import_datastore_unauthorized);
            }
        }
    }

    private boolean hasStorageAccess(URI itemId, String user, List<String> groups) {
        // Checked on the library item that owns the session, as a LIBRARY_ITEM entity, for the
        // current user and groups.
        return authorizationService.hasPrivileges(itemId, AuthorizationService.EntityType.LIBRARY_ITEM, user, groups, STORAGE_PRIVILEGES);
    }

    private boolean hasDataStoreAccess(URI datastoreUrl, String user, List<String> groups) {
        // Try-with-resources returns the pooled client on every path. The lookup's InvalidArgument
        // for an unknown datastore reaches the caller; any other exception, including one from the
        // privilege query, becomes a generic InternalServerError; its detail goes only to the log.
        try (PooledAutoClose<ResourceModelClient> rmClient = dataServiceClientFactory.getAutoCloseable()) {
            // The privilege query needs the datastore's id, so the ds URL is first resolved to
            // that id through the pooled resource model client.
            final URI datastoreId = DataStoreValidatorUtil.getDatastoreId(rmClient.getClient(), datastoreUrl);
            logger.debug(" Data store url {} id {}", datastoreUrl, datastoreId);
            return authorizationService.hasPrivileges(datastoreId, AuthorizationService.EntityType.DATASTORE, user, groups, DATASTORE_PRIVILEGES);
        } catch (InvalidArgument e) {
            throw e;
        } catch (Exception e) {
            logger.error("Internal server error occurred due to {}", e.getMessage(), e);
            throw new VapiErrorBuilder(InternalServerError.class).build();
        }
    }

}
