// Stand-in for the absent com.vmware.vcde.util.vapi type VapiErrorBuilder: only the members this project calls.
package com.vmware.vcde.util.vapi;

import java.util.Collections;
import java.util.List;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vcde.localization.BaseMessageKeys;

/**
 * Builds API errors: instantiates the error class through its no-arg constructor and sets its
 * messages.
 */
public class VapiErrorBuilder<T extends Error> {
   private final Class<T> errorClass;

   public VapiErrorBuilder(Class<T> errorClass) {
      this.errorClass = errorClass;
   }

   /** An error with no messages. */
   public T build() {
      return build(errorClass, Collections.<LocalizableMessage>emptyList());
   }

   /** An error with the one message of the key, the arguments put in. */
   public static <T extends Error> T build(Class<T> errorClass, BaseMessageKeys key,
         Object... args) {
      return build(errorClass, Collections.singletonList(key.getLocalizable(args)));
   }

   public static <T extends Error> T build(Class<T> errorClass, List<LocalizableMessage> messages) {
      T error;
      try {
         error = errorClass.getDeclaredConstructor().newInstance();
      } catch (ReflectiveOperationException e) {
         throw new IllegalArgumentException("Cannot instantiate " + errorClass.getName(), e);
      }
      error.setMessages(messages);
      return error;
   }
}
