/*
 * A mutable bean holding how to reach and log in to one management server. Every field is set
 * through setters, and connected starts as false.
 */
package com.vmware.cl.vcenter;

import java.net.URI;

/**
 * Login information of one managed management server, kept by its server GUID.
 */
public class VcenterLoginInfo {
   private String serverGuid;
   private URI serverUrl;
   private String userName;
   /**
    * The array itself is stored and returned, so the caller and this object share it; clearing it
    * in one place clears it in the other.
    */
   private char[] password;
   private String version;
   private String sslThumbprint;
   /**
    * Defaults to false until setConnected is called.
    */
   private boolean connected;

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

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getSslThumbprint() {
      return sslThumbprint;
   }

   public void setSslThumbprint(String sslThumbprint) {
      this.sslThumbprint = sslThumbprint;
   }

   public boolean isConnected() {
      return connected;
   }

   public void setConnected(boolean connected) {
      this.connected = connected;
   }
}
