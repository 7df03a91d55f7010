// Stand-in for the absent com.vmware.vcde.featuremanager type FeatureManager: only the members this project calls.
package com.vmware.vcde.featuremanager;

/**
 * Tells whether a feature is switched on.
 */
public interface FeatureManager {
   boolean isEnabled(Feature feature);
}
