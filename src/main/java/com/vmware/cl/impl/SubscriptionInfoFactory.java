/*
 * Builds a SubscriptionInfo from a nine-element Object[] row or from explicit values. The last two
 * URIs go to SourceInfoFactory, which builds the nested source info. Flags, credentials,
 * thumbprint and URL are set as given.
 */
package com.vmware.cl.impl;

import com.vmware.content.library.SubscriptionInfo;

import java.net.URI;
import java.util.Properties;

/**
 * Subscription Info Factory
 */
public class SubscriptionInfoFactory {
    public static SubscriptionInfo create(Object object, Properties propertyDetails) {
        // The row order is: authentication method, auto-sync flag, on-demand flag, user name,
        // password, SSL thumbprint, subscription URL, source library id, subscription id.
        return SubscriptionInfoFactory.create((SubscriptionInfo.AuthenticationMethod.Values) ((Object[]) object)[0], (Boolean) ((Object[]) object)[1],
                (Boolean) ((Object[]) object)[2], (String) ((Object[]) object)[3], (char[]) ((Object[]) object)[4], (String) ((Object[]) object)[5],
                (URI) ((Object[]) object)[6], (URI) ((Object[]) object)[7], (URI) ((Object[]) object)[8]);
    }

    public static SubscriptionInfo create(SubscriptionInfo.AuthenticationMethod.Values authenticationMethod, Boolean autoSyncEnabled, Boolean subscriptionOnDemand,
            String userName, char[] password, String subscriptionSslThumbprint, URI subscriptionUrl, URI sourceLibraryId, URI subscriptionId) {
        final SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
        subscriptionInfo.setAutomaticSyncEnabled(autoSyncEnabled);
        subscriptionInfo.setOnDemand(subscriptionOnDemand);
        subscriptionInfo.setSubscriptionUrl(subscriptionUrl);
        // The conversion is by string name, so a null authenticationMethod throws
        // NullPointerException here. The three setters above have already run on an object that is
        // then never returned.
        subscriptionInfo.setAuthenticationMethod(SubscriptionInfo.AuthenticationMethod.valueOf(authenticationMethod.toString()));
        subscriptionInfo.setUserName(userName);
        subscriptionInfo.setPassword(password);
        subscriptionInfo.setSslThumbprint(subscriptionSslThumbprint);
        // When both URIs are null, SourceInfoFactory returns null, so the source info stays null
        // rather than becoming an empty SourceInfo.
        subscriptionInfo.setSourceInfo(SourceInfoFactory.create(sourceLibraryId, subscriptionId));
        return subscriptionInfo;
    }
}
