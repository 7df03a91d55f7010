// Stand-in for the absent com.vmware.content.type.ovf.policy type StoragePolicy: only the members this project calls.
package com.vmware.content.type.ovf.policy;

import com.vmware.vapi.bindings.Structure;

/** Storage policy group a disk or VM uses. */
public class StoragePolicy implements Structure {
   private String groupId;

   public String getGroupId() {
      return groupId;
   }

   public void setGroupId(String groupId) {
      this.groupId = groupId;
   }
}
