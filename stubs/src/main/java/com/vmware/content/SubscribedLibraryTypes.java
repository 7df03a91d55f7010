// Stand-in for the absent com.vmware.content type SubscribedLibraryTypes: only the members this project calls.
package com.vmware.content;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.LocalizableMessage;

/** Types of the subscribed library service. */
public class SubscribedLibraryTypes {
   /** Outcome of probing a subscription URL. */
   public static class ProbeResult implements Structure {
      /** Probe outcome. */
      public static final class Status extends ApiEnumeration<Status> {
         public static final Status SUCCESS = new Status("SUCCESS");
         public static final Status INVALID_URL = new Status("INVALID_URL");
         public static final Status HOST_NOT_FOUND = new Status("HOST_NOT_FOUND");
         public static final Status RESOURCE_NOT_FOUND = new Status("RESOURCE_NOT_FOUND");
         public static final Status INVALID_CREDENTIALS = new Status("INVALID_CREDENTIALS");
         public static final Status CERTIFICATE_ERROR = new Status("CERTIFICATE_ERROR");
         public static final Status UNKNOWN_ERROR = new Status("UNKNOWN_ERROR");

         private Status(String name) {
            super(name);
         }

         /** The constant of this name, or a new value for an unknown name. */
         @JsonCreator
         public static Status valueOf(String name) {
            for (Status known : new Status[] {SUCCESS, INVALID_URL, HOST_NOT_FOUND, RESOURCE_NOT_FOUND,
                  INVALID_CREDENTIALS, CERTIFICATE_ERROR, UNKNOWN_ERROR}) {
               if (known.name().equals(name)) {
                  return known;
               }
            }
            return new Status(name);
         }
      }

      /**
       * Equality and hashing are Object identity in this stub, unlike the generated binding, which
       * compares fields. Two probe results with the same status and thumbprint are not equal here.
       */
      private Status status;
      private String sslThumbprint;
      private List<LocalizableMessage> errorMessages;

      public Status getStatus() {
         return status;
      }

      public void setStatus(Status status) {
         this.status = status;
      }

      public String getSslThumbprint() {
         return sslThumbprint;
      }

      public void setSslThumbprint(String sslThumbprint) {
         this.sslThumbprint = sslThumbprint;
      }

      public List<LocalizableMessage> getErrorMessages() {
         return errorMessages;
      }

      public void setErrorMessages(List<LocalizableMessage> errorMessages) {
         this.errorMessages = errorMessages;
      }
   }
}
