// Stand-in for the absent com.vmware.vapi.std.errors type Error: only the members this project calls.
package com.vmware.vapi.std.errors;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vapi.bindings.ApiError;
import com.vmware.vapi.std.LocalizableMessage;

/**
 * Base of the standard API errors: unchecked, with a list of messages.
 */
public class Error extends ApiError {
   private static final long serialVersionUID = 1L;
   private List<LocalizableMessage> messages = new ArrayList<>();

   public List<LocalizableMessage> getMessages() {
      return messages;
   }

   public void setMessages(List<LocalizableMessage> messages) {
      this.messages = messages == null ? new ArrayList<LocalizableMessage>()
            : new ArrayList<>(messages);
   }

   @Override
   public String getMessage() {
      StringBuilder text = new StringBuilder();
      for (LocalizableMessage message : messages) {
         if (text.length() > 0) {
            text.append(' ');
         }
         text.append(message.getDefaultMessage());
      }
      return text.length() == 0 ? getClass().getSimpleName() : text.toString();
   }
}
