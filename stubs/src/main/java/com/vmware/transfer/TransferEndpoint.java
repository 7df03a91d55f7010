// Stand-in for the absent com.vmware.transfer type TransferEndpoint: only the members this project calls.
package com.vmware.transfer;

import java.net.URI;

import com.vmware.vapi.bindings.Structure;

/**
 * Where a transfer item is read from or written to, with the credentials to reach it.
 */
public class TransferEndpoint implements Structure {
   private URI uri;
   private String userName;
   private char[] password;
   private String sslCertificateThumbprint;
   private String thumbprintAlgorithm;
   private String cookies;
   private Boolean useHttpPost;

   public URI getUri() {
      return uri;
   }

   public void setUri(URI uri) {
      this.uri = uri;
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

   public String getSslCertificateThumbprint() {
      return sslCertificateThumbprint;
   }

   public void setSslCertificateThumbprint(String sslCertificateThumbprint) {
      this.sslCertificateThumbprint = sslCertificateThumbprint;
   }

   public String getThumbprintAlgorithm() {
      return thumbprintAlgorithm;
   }

   public void setThumbprintAlgorithm(String thumbprintAlgorithm) {
      this.thumbprintAlgorithm = thumbprintAlgorithm;
   }

   public String getCookies() {
      return cookies;
   }

   public void setCookies(String cookies) {
      this.cookies = cookies;
   }

   public Boolean getUseHttpPost() {
      return useHttpPost;
   }

   public void setUseHttpPost(Boolean useHttpPost) {
      this.useHttpPost = useHttpPost;
   }
}
