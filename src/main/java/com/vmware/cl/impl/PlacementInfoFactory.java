/*
 * Builds a subscription PlacementInfo from a five-element Object[] row or from five strings. It
 * never returns null: all-null input gives a PlacementInfo with every field null.
 */
package com.vmware.cl.impl;

import com.vmware.content.library.SubscriptionsTypes;

import java.util.Properties;

/**
 * Placement Info Factory
 */
public class PlacementInfoFactory {
    public static SubscriptionsTypes.PlacementInfo create(Object object, Properties propertyDetails) {
        // Indexes 0 to 4 map to folder, cluster, resourcePool, host and network in that order. An
        // array shorter than five elements throws ArrayIndexOutOfBoundsException, and a non-String
        // element throws ClassCastException, while null elements pass through.
        return PlacementInfoFactory.create((String) ((Object[]) object)[0], (String) ((Object[]) object)[1], (String) ((Object[]) object)[2],
                (String) ((Object[]) object)[3], (String) ((Object[]) object)[4]);
    }

    public static SubscriptionsTypes.PlacementInfo create(String folder, String cluster, String resourcePool, String host, String network) {
        SubscriptionsTypes.PlacementInfo placementInfo = new SubscriptionsTypes.PlacementInfo();
        placementInfo.setFolder(folder);
        placementInfo.setCluster(cluster);
        placementInfo.setResourcePool(resourcePool);
        placementInfo.setHost(host);
        placementInfo.setNetwork(network);
        return placementInfo;
    }
}
