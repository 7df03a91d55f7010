// Stand-in for the absent com.vmware.content.type.ovf type Floppy: only the members this project calls.
package com.vmware.content.type.ovf;

import com.vmware.vapi.bindings.Structure;

/** Floppy drive of a VM template. */
public class Floppy implements Structure {
   private String name;
   private String type;
   private Boolean connected;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getType() {
      return type;
   }

   public void setType(String type) {
      this.type = type;
   }

   public Boolean getConnected() {
      return connected;
   }

   public void setConnected(Boolean connected) {
      this.connected = connected;
   }
}
