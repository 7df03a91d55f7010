/*
 * Builds a SourceInfo from a two-element Object[] of URIs or from two URIs, storing each one in
 * its string form.
 */
package com.vmware.cl.impl;

import com.vmware.content.library.SourceInfo;

import java.net.URI;
import java.util.Properties;

/**
 * Source Info Factory
 */
public class SourceInfoFactory {
    public static SourceInfo create(Object object, Properties propertyDetails) {
        return SourceInfoFactory.create((URI) ((Object[]) object)[0], (URI) ((Object[]) object)[1]);
    }

    /**
     * Returns null only when both URIs are null. Example: a URI u and null give sourceLibrary set
     * to u.toString() and subscription null.
     */
    public static SourceInfo create(URI sourceLibraryId, URI subscriptionId) {
        if (sourceLibraryId == null && subscriptionId == null) {
            return null;
        }
        final SourceInfo sourceInfo = new SourceInfo();
        sourceInfo.setSourceLibrary(sourceLibraryId == null ? null : sourceLibraryId.toString());
        sourceInfo.setSubscription(subscriptionId == null ? null : subscriptionId.toString());
        return sourceInfo;
    }
}
