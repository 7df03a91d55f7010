// Stand-in for the absent com.vmware.content.library.item.updatesession type PreviewWarningInfo: only the members this project calls.
package com.vmware.content.library.item.updatesession;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

/** A warning of a preview. */
public class PreviewWarningInfo implements Structure {
   private WarningType type;
   private LocalizableMessage message;

   public WarningType getType() {
      return type;
   }

   public void setType(WarningType type) {
      this.type = type;
   }

   public LocalizableMessage getMessage() {
      return message;
   }

   public void setMessage(LocalizableMessage message) {
      this.message = message;
   }
}
