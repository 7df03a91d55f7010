/*
 * Builds a Client for a subscription URL by choosing an implementation from the URI scheme,
 * matched case-insensitively. File and datastore URIs go to the storage client factory. NFS, and
 * SMB on a Linux server, are wrapped in a client that uses the mount service found for the URI;
 * SMB on other servers is first converted to a file URI. HTTP and HTTPS get an HTTP client with
 * socket and connection timeouts from configuration, plus a no-progress timeout and the shared
 * JSON mapper, and HTTPS trust is pinned to the given SSL thumbprint. The SubscriptionInfo
 * overload decrypts the stored password and delegates to the URI overload.
 */
package com.vmware.cl.vcsp.clients;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.cl.config.ClsConfiguration;
import com.vmware.cl.config.ConfigKey;
import com.vmware.cl.mount.MountService;
import com.vmware.cl.mount.impl.MountServiceFactory;
import com.vmware.cl.mount.utils.SmbUriUtil;
import com.vmware.cl.utils.SystemUtils;
import com.vmware.cl.vcsp.clients.impl.LinuxRemoteFileSystemVcspClient;
import com.vmware.cl.vcsp.clients.impl.StorageVcspClientFactory;
import com.vmware.cl.vcsp.clients.impl.VcspClientImpl;
import com.vmware.cl.vcsp.exceptions.VcspInvalidUrlSchemaException;
import com.vmware.cl.vcsp.httpclient.HttpClientFactory;
import com.vmware.cl.vcsp.httpclient.ThumbprintTrustStrategy;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vcde.crypto.CryptoService;

import java.net.URI;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ClientFactory {

    private static final Logger logger = LoggerFactory.getLogger(ClientFactory.class);

    @Autowired
    private HttpClientFactory httpClientFactory;

    @Autowired
    private ClsConfiguration configurationService;

    @Autowired
    private CryptoService cryptoService;

    @Autowired
    private StorageVcspClientFactory storageVcspClientFactory;

    @Autowired
    private MountServiceFactory mountServiceFactory;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * These timeouts are read from configuration each time an HTTP or HTTPS client is built, and
     * they are protected so a subclass can supply other values.
     */
    protected int getConnectionTimeoutMs() {
        return configurationService.getInt(ConfigKey.VCSP_HTTPCLIENT_CONNECTION_TIMEOUT);
    }

    protected int getSocketTimeoutMs() {
        return configurationService.getInt(ConfigKey.VCSP_HTTPCLIENT_SOCKET_TIMEOUT);
    }

    protected int getProgressTimeoutMn() {
        return configurationService.getInt(ConfigKey.FILE_PREPARED_FOR_DOWNLOAD_NO_PROGRESS_TIMEOUT);
    }

    public Client getClient(URI uri, String sslThumbprint, String username, char[] clearTextPassword) {

        // Lowercasing with an English locale lets "HTTPS" or "Nfs" match the cases below
        // regardless of the default locale.
        switch (uri.getScheme().toLowerCase(Locale.ENGLISH)) {
            case "file":
            case "ds":
            {
                return storageVcspClientFactory.createClient(uri);
            }
            case "nfs":
            {
                MountService nfsMountService = mountServiceFactory.getMountServiceByStorageUri(uri);
                return new LinuxRemoteFileSystemVcspClient(storageVcspClientFactory, nfsMountService, uri);
            }
            case "smb":
            {
                // On a Linux server the SMB share is reached through a mount service; otherwise
                // the SMB URI is converted to a file URI and given to the storage client factory.
                if (SystemUtils.isServerLinux()) {
                    MountService smbMountService = mountServiceFactory.getMountServiceByStorageUri(uri);
                    return new LinuxRemoteFileSystemVcspClient(storageVcspClientFactory, smbMountService, uri);
                } else {
                    return storageVcspClientFactory.createClient(SmbUriUtil.toFileUri(uri));
                }
            }
            case "http":
            {
                // Plain HTTP gets no trust strategy, so null is passed as the last argument.
                VcspClientImpl vcspClient =
                        new VcspClientImpl(uri, username, clearTextPassword, httpClientFactory.getHttpClient(getSocketTimeoutMs(), getConnectionTimeoutMs()), null);
                vcspClient.setProgressTimeoutMn(getProgressTimeoutMn());
                vcspClient.setObjectMapper(objectMapper);
                return vcspClient;
            }
            case "https":
            {
                // The one thumbprint strategy object is passed to the HTTP client factory in both
                // trust positions and to the client itself.
                ThumbprintTrustStrategy trustStrategy = new ThumbprintTrustStrategy(sslThumbprint);
                VcspClientImpl vcspHttpsClient = new VcspClientImpl(uri, username, clearTextPassword,
                        httpClientFactory.getHttpClient(getSocketTimeoutMs(), getConnectionTimeoutMs(), trustStrategy, trustStrategy), trustStrategy);
                vcspHttpsClient.setProgressTimeoutMn(getProgressTimeoutMn());
                vcspHttpsClient.setObjectMapper(objectMapper);
                return vcspHttpsClient;
            }
            default:
                logger.debug("Subscription URL {} format is not recognized.", uri);
                // Any other scheme is rejected with an exception carrying the scheme.
                throw new VcspInvalidUrlSchemaException(uri.getScheme());
        }
    }

    public Client getClient(SubscriptionInfo subscriptionInfo) {
        URI uri = subscriptionInfo.getSubscriptionUrl();
        // An empty or absent stored password yields a null clear-text password instead of a
        // decrypt call.
        char[] clearTextPassword = ArrayUtils.isEmpty(subscriptionInfo.getPassword()) ?
                null : cryptoService.decrypt(subscriptionInfo.getPassword());
        String username = subscriptionInfo.getUserName();
        String sslThumbprint = subscriptionInfo.getSslThumbprint();
        return getClient(uri, sslThumbprint, username, clearTextPassword);
    }
}
