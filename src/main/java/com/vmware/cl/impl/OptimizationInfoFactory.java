/*
 * Builds an OptimizationInfo from a one-element Object[] row or from a Boolean. A null flag
 * returns null, so an absent setting yields no object rather than one with an unset flag.
 */
package com.vmware.cl.impl;

import com.vmware.content.library.OptimizationInfo;

import java.util.Properties;

/**
 * Optimization Info Factory
 */
public class OptimizationInfoFactory {
    public static OptimizationInfo create(Object object, Properties propertyDetails) {
        // Index 0 must be a Boolean or null; any further elements are ignored.
        return OptimizationInfoFactory.create((Boolean) ((Object[]) object)[0]);
    }

    public static OptimizationInfo create(Boolean optimizeRemotePublishing) {
        if (optimizeRemotePublishing == null) {
            return null;
        }

        final OptimizationInfo optimizationInfo = new OptimizationInfo();
        optimizationInfo.setOptimizeRemotePublishing(optimizeRemotePublishing);
        return optimizationInfo;
    }
}
