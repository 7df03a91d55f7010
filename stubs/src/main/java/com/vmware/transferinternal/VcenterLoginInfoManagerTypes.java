// Stand-in for the absent com.vmware.transferinternal type VcenterLoginInfoManagerTypes: only the members this project calls.
package com.vmware.transferinternal;

import java.net.URI;

import com.vmware.vapi.bindings.Structure;

/**
 * Types of VcenterLoginInfoManager.
 */
public class VcenterLoginInfoManagerTypes {
   /**
    * Login of one management server handed to the transfer service.
    */
   public static class VcenterLoginInfo implements Structure {
      private String serverGuid;
      private URI serverUrl;
      private String userName;
      private char[] password;
      private String sslThumbprint;
      private String version;

      public String getServerGuid() {
         return serverGuid;
      }

      public void setServerGuid(String serverGuid) {
         this.serverGuid = serverGuid;
      }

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

      public String getSslThumbprint() {
         return sslThumbprint;
      }

      public void setSslThumbprint(String sslThumbprint) {
         this.sslThumbprint = sslThumbprint;
      }

      public String getVersion() {
         return version;
      }

      public void setVersion(String version) {
         this.version = version;
      }
   }
}
