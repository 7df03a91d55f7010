// Stand-in for the absent com.vmware.contentinternal.admin.vcloudair type VcenterTypes: only the members this project calls.
package com.vmware.contentinternal.admin.vcloudair;

import java.net.URI;

import com.vmware.vapi.bindings.Structure;

/**
 * Types of the Vcenter service.
 */
public class VcenterTypes {
   /**
    * Input of Vcenter.add.
    */
   public static class AddSpec implements Structure {
      /**
       * Unlike the generated vAPI structure classes, these stub specs and Info define no equals,
       * hashCode or toString, so equality is by identity and printing shows no field values.
       */
      private URI serverUrl;
      private String userName;
      private char[] password;

      public URI getServerUrl() {
         return serverUrl;
      }

      public void setServerUrl(URI serverUrl) {
         this.serverUrl = serverUrl;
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
   }

   /**
    * Input of Vcenter.update.
    */
   public static class UpdateSpec implements Structure {
      private URI serverUrl;
      private String userName;
      private char[] password;

      public URI getServerUrl() {
         return serverUrl;
      }

      public void setServerUrl(URI serverUrl) {
         this.serverUrl = serverUrl;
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
   }

   /**
    * A registered management server.
    */
   public static class Info implements Structure {
      private URI serverUrl;
      private String userName;
      private String version;
      private Boolean connected;

      public URI getServerUrl() {
         return serverUrl;
      }

      public void setServerUrl(URI serverUrl) {
         this.serverUrl = serverUrl;
      }

      public String getUserName() {
         return userName;
      }

      public void setUserName(String userName) {
         this.userName = userName;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }

      public Boolean getConnected() {
         return connected;
      }

      public void setConnected(Boolean connected) {
         this.connected = connected;
      }
   }
}
