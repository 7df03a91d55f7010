// Stand-in for the absent com.vmware.vapi.std type LocalizableMessage: only the members this project calls.
package com.vmware.vapi.std;

import java.util.ArrayList;
import java.util.List;

import com.vmware.vapi.bindings.Structure;

/**
 * A message with its bundle id, its default (English) text and its arguments.
 */
public class LocalizableMessage implements Structure {
   private String id;
   private String defaultMessage;
   private List<String> args = new ArrayList<>();

   public LocalizableMessage() {
   }

   public LocalizableMessage(String id, String defaultMessage, List<String> args) {
      this.id = id;
      this.defaultMessage = defaultMessage;
      this.args = args;
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getDefaultMessage() {
      return defaultMessage;
   }

   public void setDefaultMessage(String defaultMessage) {
      this.defaultMessage = defaultMessage;
   }

   public List<String> getArgs() {
      return args;
   }

   public void setArgs(List<String> args) {
      this.args = args;
   }

   @Override
   public String toString() {
      return id + ": " + defaultMessage;
   }
}
