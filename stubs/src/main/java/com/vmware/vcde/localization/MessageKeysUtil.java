// Stand-in for the absent com.vmware.vcde.localization type MessageKeysUtil: only the members this project calls.
package com.vmware.vcde.localization;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.vmware.vapi.std.LocalizableMessage;

/**
 * Does the work of a message key. The bundle key is the key's (enum constant) name; the text is
 * that key's entry in the bundle com/vmware/cl/impl/messages.properties, shared by all projects,
 * formatted with java.text.MessageFormat, each argument as String.valueOf (missing arguments
 * become empty).
 */
public class MessageKeysUtil {
   private static final String BUNDLE = "com.vmware.cl.impl.messages";
   private final String bundleKey;

   public MessageKeysUtil(BaseMessageKeys key, String project) {
      // The key may still be under construction (an enum constant), so only its name is read.
      bundleKey = key instanceof Enum ? ((Enum<?>) key).name() : key.toString();
   }

   public String getBundleKey() {
      return bundleKey;
   }

   public String getDefault(Object... args) {
      List<String> values = strings(args);
      String pattern;
      try {
         pattern = ResourceBundle.getBundle(BUNDLE).getString(bundleKey);
      } catch (MissingResourceException e) {
         return bundleKey + " " + values;
      }
      MessageFormat format = new MessageFormat(pattern);
      while (values.size() < format.getFormatsByArgumentIndex().length) {
         values.add("");
      }
      return format.format(values.toArray());
   }

   public LocalizableMessage getLocalizable(Object... args) {
      return new LocalizableMessage(bundleKey, getDefault(args), strings(args));
   }

   private static List<String> strings(Object[] args) {
      List<String> values = new ArrayList<>();
      for (Object arg : args == null ? new Object[0] : args) {
         values.add(String.valueOf(arg));
      }
      return values;
   }
}
