/*
 * Base unchecked exception for content library errors. It holds a message and optional string
 * arguments, packs them into one localizable message, and converts that to a vAPI error.
 * Subclasses override toVapiError to pick a more specific error type, and this base maps to
 * Unsupported.
 */
package com.vmware.cl.exception;

import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentLibraryException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   /**
    * Stays an immutable empty list unless the varargs constructor replaces it.
    */
   private List<String> arguments = Collections.emptyList();
   /**
    * Every localizable message built here shares this fixed id, and only the text and arguments
    * differ.
    */
   private final String messageId = "cl.exception";

   public ContentLibraryException() {
      super();
   }

   public ContentLibraryException(String message) {
      super(message);
   }

   public ContentLibraryException(Throwable cause) {
      super(cause);
   }

   public ContentLibraryException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * Optional arguments are supported for the localizable message.
    */
   public ContentLibraryException(String message, Object... args) {
      // A call whose single extra argument is a Throwable binds to the (String, Throwable)
      // constructor instead, so that cause is not stored as an argument.
      super(message);
      arguments = new ArrayList<>();
      for (Object obj : args) {
         // Null arguments become the text "null" rather than being dropped, which keeps each
         // argument at its position.
         if (obj != null) {
            arguments.add(obj.toString());
         } else {
            arguments.add("null");
         }
      }
   }

   /**
    * Builds a one-element list that pairs the fixed id, the exception message and the argument
    * strings.
    */
   protected List<LocalizableMessage> getLocalizableMessages() {
      return Collections.singletonList(
            new LocalizableMessage(this.messageId, getMessage(), arguments));
   }

   public com.vmware.vapi.std.errors.Error toVapiError() {
      return VapiErrorBuilder.build(Unsupported.class, getLocalizableMessages());
   }
}
