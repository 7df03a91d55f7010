// Stand-in for the absent com.vmware.content.library type SubscriptionInfo: only the members this project calls.
package com.vmware.content.library;

import java.net.URI;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** How a subscribed library reaches its published library. */
public class SubscriptionInfo implements Structure {
   /** How the subscriber authenticates. */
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

   private URI subscriptionUrl;
   private AuthenticationMethod authenticationMethod;
   private String userName;
   private char[] password;
   private String sslThumbprint;
   private Boolean automaticSyncEnabled;
   private Boolean onDemand;
   private SourceInfo sourceInfo;

   public URI getSubscriptionUrl() {
      return subscriptionUrl;
   }

   public void setSubscriptionUrl(URI subscriptionUrl) {
      this.subscriptionUrl = subscriptionUrl;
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

   public String getSslThumbprint() {
      return sslThumbprint;
   }

   public void setSslThumbprint(String sslThumbprint) {
      this.sslThumbprint = sslThumbprint;
   }

   public Boolean getAutomaticSyncEnabled() {
      return automaticSyncEnabled;
   }

   public void setAutomaticSyncEnabled(Boolean automaticSyncEnabled) {
      this.automaticSyncEnabled = automaticSyncEnabled;
   }

   public Boolean getOnDemand() {
      return onDemand;
   }

   public void setOnDemand(Boolean onDemand) {
      this.onDemand = onDemand;
   }

   public SourceInfo getSourceInfo() {
      return sourceInfo;
   }

   public void setSourceInfo(SourceInfo sourceInfo) {
      this.sourceInfo = sourceInfo;
   }
}
