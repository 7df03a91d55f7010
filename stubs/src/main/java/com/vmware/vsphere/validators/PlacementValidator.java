// Stand-in for the absent com.vmware.vsphere.validators type PlacementValidator: only the members this project calls.
package com.vmware.vsphere.validators;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.Collections;

/**
 * Checks the form of the ids in a placement spec; null ids are accepted. A malformed id is
 * rejected with InvalidArgument.
 */
public class PlacementValidator {
   public void validateFolderId(String folderId) {
      check(folderId, "folder");
   }

   public void validateNetworkId(String networkId) {
      check(networkId, "network");
   }

   public void validatePlacementTargets(String resourcePoolId, String hostId, String clusterId) {
      check(resourcePoolId, "resource pool");
      check(hostId, "host");
      check(clusterId, "cluster");
   }

   private static void check(String id, String kind) {
      if (id == null) {
         return;
      }
      try {
         IdUtils.getMoRef(id);
      } catch (IllegalArgumentException e) {
         InvalidArgument error = new InvalidArgument();
         error.setMessages(Collections.singletonList(new LocalizableMessage(
               "vsphere.placement.invalid.id", "Invalid " + kind + " id: " + id,
               Collections.singletonList(id))));
         throw error;
      }
   }
}
