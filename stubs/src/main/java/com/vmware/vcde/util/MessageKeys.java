// Stand-in for the absent com.vmware.vcde.util type MessageKeys: only the members this project calls.
package com.vmware.vcde.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.localization.BaseMessageKeys;
import com.vmware.vcde.localization.MessageKeysUtil;

/**
 * General message keys; their texts are in the shared message bundle.
 */
public enum MessageKeys implements BaseMessageKeys {
   not_implemented,
   internal_server_error,
   invalid_argument;

   private final MessageKeysUtil util;

   private MessageKeys() {
      util = new MessageKeysUtil(this, "vcde-util");
   }

   @Override
   public String getBundleKey() {
      return util.getBundleKey();
   }

   @Override
   public String getDefault(Object... args) {
      return util.getDefault(args);
   }

   @Override
   public LocalizableMessage getLocalizable(Object... args) {
      return util.getLocalizable(args);
   }
}
