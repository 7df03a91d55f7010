// Stand-in for the absent com.vmware.content.library type OptimizationInfo: only the members this project calls.
package com.vmware.content.library;

import com.vmware.vapi.bindings.Structure;

/** Library optimization settings. */
public class OptimizationInfo implements Structure {
   private Boolean optimizeRemotePublishing;

   public Boolean getOptimizeRemotePublishing() {
      return optimizeRemotePublishing;
   }

   public void setOptimizeRemotePublishing(Boolean optimizeRemotePublishing) {
      this.optimizeRemotePublishing = optimizeRemotePublishing;
   }
}
