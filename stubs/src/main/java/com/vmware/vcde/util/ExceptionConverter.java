// Stand-in for the absent com.vmware.vcde.util type ExceptionConverter: only the members this project calls.
package com.vmware.vcde.util;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Error;
import com.vmware.vapi.std.errors.InternalServerError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Converts between Java exceptions and API errors.
 */
public final class ExceptionConverter {
   private ExceptionConverter() {
   }

   /** An API error is returned as it is; anything else becomes an InternalServerError. */
   public static Error convertToVApiError(Throwable t) {
      Throwable cause = ExceptionUtils.unwrap(t);
      if (cause instanceof Error) {
         return (Error) cause;
      }
      InternalServerError error = new InternalServerError();
      String text = cause == null ? "Unknown error" : cause.toString();
      List<LocalizableMessage> messages = new ArrayList<>();
      messages.add(new LocalizableMessage("com.vmware.vcde.util.internal_server_error",
            "Internal server error: " + text, Collections.singletonList(text)));
      error.setMessages(messages);
      return error;
   }

   /** An exception whose message joins the default messages of the error, caused by it. */
   public static Exception convertVApiErrorToException(Error error) {
      StringBuilder text = new StringBuilder();
      for (LocalizableMessage message : error.getMessages()) {
         if (text.length() > 0) {
            text.append(", ");
         }
         text.append(message.getDefaultMessage());
      }
      return new Exception(text.toString(), error);
   }
}
