/*
 * Reduces an exception to readable text: unwrap picks its cause, or the exception itself if it has
 * none, and getMessage converts that to a vAPI error and joins the default text of its messages.
 */
package com.vmware.cl.utils.exceptions;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vcde.util.ExceptionConverter;

import java.util.List;

public final class ExceptionUtils {
   public static Throwable unwrap(Exception executionException) {
      if (executionException == null) {
         // Null input yields a new NullPointerException as the return value rather than throwing.
         return new NullPointerException();
      }

      Throwable cause = executionException.getCause();
      if (cause == null) {
         return executionException;
      }

      return cause;
   }

   public static String getMessage(Exception executionException) {
      Throwable cause = unwrap(executionException);
      StringBuilder errorMessage = new StringBuilder();
      com.vmware.vapi.std.errors.Error error = ExceptionConverter.convertToVApiError(cause);
      List<LocalizableMessage> messages = error.getMessages();
      for (LocalizableMessage message : messages) {
         // The separator goes in once more than one character is already present, e.g. "Disk full"
         // then "Retry" gives "Disk full, Retry".
         if (errorMessage.length() > 1) {
            errorMessage.append(", ");
         }
         errorMessage.append(message.getDefaultMessage());
      }
      return errorMessage.toString();
   }

   private ExceptionUtils() {

   }
}
