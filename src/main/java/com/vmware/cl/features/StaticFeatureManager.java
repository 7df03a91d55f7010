package com.vmware.cl.features;

import com.vmware.vapi.std.errors.NotAllowedInCurrentState;

import java.util.Map;

/**
 * A none-dynamic management of feature supports, for a fixed list of features at any given
 * time.
 *
 * In this implementation, the featureMap is injected through its setter.
 */
public class StaticFeatureManager implements FeatureManager {

   /**
    * Keys are Feature constant names; the map must be set before any call, or lookups throw
    * NullPointerException.
    */
   private Map<String, Boolean> featureMap;

   @Override
   public boolean supports(Feature feature) {
      if (feature == null) {
         throw new IllegalArgumentException("Argument 'feature' cannot be null.");
      }

      // Checks if the given feature is known to the configured feature map.
      Boolean isSupported = featureMap.get(feature.toString());
      // An unlisted feature is a configuration error, not an unsupported one.
      if (isSupported == null) {
         throw new IllegalStateException("Feature manager is not configured with knowledge of " +
               "feature " + feature.toString());
      }

      return isSupported.booleanValue();
   }

   @Override
   public boolean supports(Feature... features) {
      if (features == null) {
         throw new IllegalArgumentException("Argument 'features' cannot be null.");
      }

      // Stops at the first unsupported feature; an empty array returns true.
      for (Feature feature : features) {
         if (!supports(feature)) {
            return false;
         }
      }

      return true;
   }

   @Override
   public void check(Feature feature) {
      if (!supports(feature)) {
         throw new NotAllowedInCurrentState();
      }
   }

   @Override
   public void check(Feature... features) {
      if (!supports(features)) {
         throw new NotAllowedInCurrentState();
      }
   }

   /**
    * Stored as given, so later changes to the map are seen here.
    */
   public void setFeatureMap(Map<String, Boolean> featureMap) {
      this.featureMap = featureMap;
   }
}
