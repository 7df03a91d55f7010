// Stand-in for the absent com.vmware.content.library type SourceInfo: only the members this project calls.
package com.vmware.content.library;

import com.vmware.vapi.bindings.Structure;

/** The published library and subscription a subscribed library comes from. */
public class SourceInfo implements Structure {
   private String sourceLibrary;
   private String subscription;

   public String getSourceLibrary() {
      return sourceLibrary;
   }

   public void setSourceLibrary(String sourceLibrary) {
      this.sourceLibrary = sourceLibrary;
   }

   public String getSubscription() {
      return subscription;
   }

   public void setSubscription(String subscription) {
      this.subscription = subscription;
   }
}
