// Stand-in for the absent com.vmware.content.library.item type TransferEndpoint: only the members this project calls.
package com.vmware.content.library.item;

import java.net.URI;

import com.vmware.vapi.bindings.Structure;

/** A URI to transfer from or to. */
public class TransferEndpoint implements Structure {
   private URI uri;
   private String sslCertificateThumbprint;

   public URI getUri() {
      return uri;
   }

   public void setUri(URI uri) {
      this.uri = uri;
   }

   public String getSslCertificateThumbprint() {
      return sslCertificateThumbprint;
   }

   public void setSslCertificateThumbprint(String sslCertificateThumbprint) {
      this.sslCertificateThumbprint = sslCertificateThumbprint;
   }
}
