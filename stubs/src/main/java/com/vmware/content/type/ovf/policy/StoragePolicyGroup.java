// Stand-in for the absent com.vmware.content.type.ovf.policy type StoragePolicyGroup: only the members this project calls.
package com.vmware.content.type.ovf.policy;

import com.vmware.vapi.bindings.Structure;

/** Storage policy group of an OVF template. */
public class StoragePolicyGroup implements Structure {
   /**
    * Lacks the equals, hashCode and toString of the generated SDK class.
    */
   private String id;
   private String name;
   private String description;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
