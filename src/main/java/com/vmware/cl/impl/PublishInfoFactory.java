/*
 * Builds a PublishInfo from a six-element Object[] row or from explicit values, setting each field
 * as given. The authentication method arrives as the Values enum and is converted by its string
 * name.
 */
package com.vmware.cl.impl;

import com.vmware.content.library.PublishInfo;

import java.net.URI;
import java.util.Properties;

/**
 * Publish Info Factory
 */
public class PublishInfoFactory {
    public static PublishInfo create(Object object, Properties propertyDetails) {
        // The row order is: published flag, authentication method, publish URL, user name,
        // password as char[], persist-JSON flag.
        return PublishInfoFactory.create((Boolean) ((Object[]) object)[0], (PublishInfo.AuthenticationMethod.Values) ((Object[]) object)[1],
                (URI) ((Object[]) object)[2], (String) ((Object[]) object)[3], (char[]) ((Object[]) object)[4], (Boolean) ((Object[]) object)[5]);
    }

    public static PublishInfo create(Boolean published, PublishInfo.AuthenticationMethod.Values authenticationMethod, URI publishUrl, String userName,
            char[] password, Boolean persistJsonEnabled) {
        PublishInfo publishInfo = new PublishInfo();
        publishInfo.setPublished(published);
        // The conversion goes through toString, so a null authenticationMethod throws
        // NullPointerException before the remaining setters run. The other fields may be null.
        publishInfo.setAuthenticationMethod(PublishInfo.AuthenticationMethod.valueOf(authenticationMethod.toString()));
        publishInfo.setPublishUrl(publishUrl);
        publishInfo.setUserName(userName);
        // This code passes the caller's char[] reference straight to setPassword.
        publishInfo.setPassword(password);
        publishInfo.setPersistJsonEnabled(persistJsonEnabled);
        return publishInfo;
    }
}
