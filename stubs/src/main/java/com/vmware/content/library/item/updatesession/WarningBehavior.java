// Stand-in for the absent com.vmware.content.library.item.updatesession type WarningBehavior: only the members this project calls.
package com.vmware.content.library.item.updatesession;

import com.vmware.vapi.bindings.Structure;

/** Whether a warning type is ignored. */
public class WarningBehavior implements Structure {
   private WarningType type;
   private Boolean ignored;

   public WarningType getType() {
      return type;
   }

   public void setType(WarningType type) {
      this.type = type;
   }

   public Boolean getIgnored() {
      return ignored;
   }

   public void setIgnored(Boolean ignored) {
      this.ignored = ignored;
   }
}
