/*
 * Builds a vCenter info binding from a hostname, HTTPS port and server GUID, given either directly
 * or packed in a three-element Object array. A null hostname yields null instead of an object.
 */
package com.vmware.cl.impl;

import com.vmware.content.library.SubscriptionsTypes;

import java.net.URI;
import java.util.Properties;

public class VcenterInfoFactory {

    /**
     * The info argument must be an Object[] holding hostname, port and GUID in that order; props
     * is not read.
     */
    public static SubscriptionsTypes.VcenterInfo create(Object info, Properties props) {
        return create((String) ((Object[]) info)[0],
                      (Long) ((Object[]) info)[1],
                      (URI) ((Object[]) info)[2]);
    }

    public static SubscriptionsTypes.VcenterInfo create(String hostname, Long httpsPort, URI serverGuid) {
        if (hostname == null ) {
            return null;
        }
        SubscriptionsTypes.VcenterInfo vcenterInfo = new SubscriptionsTypes.VcenterInfo();
        vcenterInfo.setHostname(hostname);
        vcenterInfo.setHttpsPort(httpsPort);

        vcenterInfo.setServerGuid(serverGuid == null ? null : serverGuid.toString());

        return vcenterInfo;
    }
}
