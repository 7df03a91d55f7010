// Stand-in for the absent com.vmware.content type LocalLibraryTypes: only the members this project calls.
package com.vmware.content;

import com.vmware.vapi.bindings.Structure;

/** Types of the local library service. */
public class LocalLibraryTypes {
   /** A subscription to publish to. */
   public static class DestinationSpec implements Structure {
      /** Builds a DestinationSpec. */
      public static class Builder {
         private final DestinationSpec spec = new DestinationSpec();

         public Builder(String subscription) {
            spec.setSubscription(subscription);
         }

         /**
          * Returns the same instance on every call, unlike vAPI builders, which make a new one.
          */
         public DestinationSpec build() {
            return spec;
         }
      }

      private String subscription;

      public String getSubscription() {
         return subscription;
      }

      public void setSubscription(String subscription) {
         this.subscription = subscription;
      }
   }
}
