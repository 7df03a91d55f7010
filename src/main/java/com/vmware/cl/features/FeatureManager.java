package com.vmware.cl.features;

import com.vmware.vapi.std.errors.NotAllowedInCurrentState;

/**
 * In StaticFeatureManager an empty varargs call counts as supported and check passes, while a
 * feature missing from its map throws IllegalStateException instead of returning false.
 */
public interface FeatureManager {

   /**
    * Supports the input feature?
    *
    * @param feature the input feature.
    * @return true if feature is supported. false otherwise.
    */
   boolean supports(Feature feature);

   /**
    * Supports the input features?
    *
    * @param features the input features.
    * @return true if all features are supported. false otherwise.
    */
   boolean supports(Feature... features);

   /**
    * Checks if the input features are all supported.
    * If any feature fails the check, an Exception should be thrown.
    *
    * @param features the input features.
    */
   void check(Feature... features) throws NotAllowedInCurrentState;
   /**
    * Checks if the input feature is supported.
    * If the check fails, an Exception should be thrown.
    *
    * @param feature the input feature.
    */
   void check(Feature feature) throws NotAllowedInCurrentState;
}
