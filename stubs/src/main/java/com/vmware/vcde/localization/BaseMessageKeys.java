// Stand-in for the absent com.vmware.vcde.localization type BaseMessageKeys: only the members this project calls.
package com.vmware.vcde.localization;

import com.vmware.vapi.std.LocalizableMessage;

/**
 * A key of the message bundle: its bundle key, and its text with the arguments put in.
 */
public interface BaseMessageKeys {
   String getBundleKey();

   String getDefault(Object... args);

   LocalizableMessage getLocalizable(Object... args);
}
