// Stand-in for the absent com.vmware.content.library type PublishInfo: only the members this project calls.
package com.vmware.content.library;

import java.net.URI;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** How a library is published. */
public class PublishInfo implements Structure {
   /** How subscribers authenticate. */
   public static final class AuthenticationMethod extends ApiEnumeration<AuthenticationMethod> {
      /** The known values, in declaration order, and _UNKNOWN for any other name. */
      public enum Values {
         BASIC, NONE, _UNKNOWN
      }

      public static final AuthenticationMethod BASIC = new AuthenticationMethod("BASIC");
      public static final AuthenticationMethod NONE = new AuthenticationMethod("NONE");

      private AuthenticationMethod(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static AuthenticationMethod valueOf(String name) {
         for (AuthenticationMethod known : new AuthenticationMethod[] {BASIC, NONE}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new AuthenticationMethod(name);
      }

      public Values getEnumValue() {
         for (Values value : Values.values()) {
            if (value.name().equals(name())) {
               return value;
            }
         }
         return Values._UNKNOWN;
      }
   }

   private Boolean published;
   private URI publishUrl;
   private AuthenticationMethod authenticationMethod;
   private String userName;
   private char[] password;
   private char[] currentPassword;
   private Boolean persistJsonEnabled;

   public Boolean getPublished() {
      return published;
   }

   public void setPublished(Boolean published) {
      this.published = published;
   }

   public URI getPublishUrl() {
      return publishUrl;
   }

   public void setPublishUrl(URI publishUrl) {
      this.publishUrl = publishUrl;
   }

   public AuthenticationMethod getAuthenticationMethod() {
      return authenticationMethod;
   }

   public void setAuthenticationMethod(AuthenticationMethod authenticationMethod) {
      this.authenticationMethod = authenticationMethod;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(String userName) {
      this.userName = userName;
   }

   public char[] getPassword() {
      return password;
   }

   public void setPassword(char[] password) {
      this.password = password;
   }

   public char[] getCurrentPassword() {
      return currentPassword;
   }

   public void setCurrentPassword(char[] currentPassword) {
      this.currentPassword = currentPassword;
   }

   public Boolean getPersistJsonEnabled() {
      return persistJsonEnabled;
   }

   public void setPersistJsonEnabled(Boolean persistJsonEnabled) {
      this.persistJsonEnabled = persistJsonEnabled;
   }
}
