// Stand-in for the absent com.vmware.vim.featurestateswitch type FeatureState: only the members this project calls.
package com.vmware.vim.featurestateswitch;

/**
 * Feature switches of the platform.
 */
public final class FeatureState {
   private FeatureState() {
   }

   /**
    * Nothing to load: no feature switch of this program is read from here.
    */
   public static void init() {
   }
}
