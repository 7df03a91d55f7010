package com.vmware.cl.converters;

import com.google.common.base.Preconditions;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.content.library.SubscriptionInfo;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

/**
 * A custom {@link Converter} between {@link LibraryEntity} instance and {@link SubscriptionInfo} type.
 */
@Component
public class LibraryEntityToSubscriptionInfoConverter
        implements Converter<LibraryEntity, SubscriptionInfo> {

    private final LibraryUtilityService libUtilityService;

    /**
     * Creates an instance of {@link LibraryEntityToSubscriptionInfoConverter} with the specified {@link
     * LibraryUtilityService} instance.
     *
     * @param libUtilityService
     *     an instance of {@link LibraryUtilityService} type.
     */
    @Autowired
    public LibraryEntityToSubscriptionInfoConverter(final LibraryUtilityService libUtilityService) {
        this.libUtilityService =
                Preconditions.checkNotNull(libUtilityService, "LibraryUtilityService is null");
    }

    @Override
    public SubscriptionInfo convert(LibraryEntity source) {
        // Only subscribed libraries have subscription info; every other type yields null, so
        // callers must handle a null result.
        if (LibraryTypeEnum.SUBSCRIBED != source.getType()) {
            return null;
        }

        SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
        subscriptionInfo.setAutomaticSyncEnabled(source.isAutoSyncEnabled());
        subscriptionInfo.setOnDemand(source.isSubscriptionOnDemand());
        subscriptionInfo.setSubscriptionUrl(source.getSubscriptionUrl());
        subscriptionInfo
                .setAuthenticationMethod(source.getSubscriptionAuthenticationMethod());
        subscriptionInfo.setUserName(source.getSubscriptionUserName());
        subscriptionInfo.setPassword(source.getSubscriptionPassword());
        subscriptionInfo.setSslThumbprint(source.getSubscriptionSslThumbprint());

        // The assert runs only with assertions enabled. Without them, an empty storage set makes
        // next() throw NoSuchElementException. Only the first storage is consulted.
        assert !source.getStorages().isEmpty();
        StorageModel storageModel = source.getStorages().iterator().next();

        /*
         * For zero-copy subscribed libraries backed by a remote file system, the subscription URL is mapped
         * from the remote storage location onto the local storage location.
         */
        if (StorageUtil.isRemoteFileSystemBacking(storageModel)
                && libUtilityService.isZeroCopySubscribed(source)) {
            final URI localStorageUri = storageModel.getStorageUri();
            final URI remoteStorageUri = StorageUtil.getRemoteFileSystemUri(storageModel);
            final URI remoteSubscriptionUri = source.getSubscriptionUrl();

            final URI localSubscriptionUri = toLocalSubscriptionUri(remoteSubscriptionUri, remoteStorageUri,
                    localStorageUri);
            // Replaces the URL copied from the entity above.
            subscriptionInfo.setSubscriptionUrl(localSubscriptionUri);
        }

        return subscriptionInfo;
    }

    private static URI toLocalSubscriptionUri(URI remoteSubscriptionUri, URI remoteStorageUri,
                                              URI localStorageUri) {
        String remoteSubscriptionPath = remoteSubscriptionUri.getPath();

        String remoteStoragePath = addTrailingSlash(remoteStorageUri).getPath();

        // Compute the subscription URI path relative to remote storage URI path
        String relativeSubscriptionPath = remoteSubscriptionPath.substring(remoteStoragePath.length());

        // The trailing slash is required because resolve replaces the last segment otherwise:
        // "/mnt/lib" resolved against "a" gives "/mnt/a".
        URI storageUri = addTrailingSlash(localStorageUri);
        return storageUri.resolve(relativeSubscriptionPath);
    }

    /**
     * The rebuilt URI keeps only scheme, host, path and fragment, so port, user info and query are
     * not carried over.
     */
    private static URI addTrailingSlash(URI uri) {
        if (uri.getPath().endsWith("/")) {
            return uri;
        }

        try {
            // URI is immutable, so we need to create a new one
            return new URI(
                    uri.getScheme(),
                    uri.getHost(),
                    uri.getPath() + "/",
                    uri.getFragment());
        } catch (URISyntaxException e) {
            // this should never happen
            throw new AssertionError("Unable to append trailing slash to URI: " + uri, e);
        }
    }
}
