// Stand-in for the absent com.vmware.content.library.item.updatesession type CertificateInfo: only the members this project calls.
package com.vmware.content.library.item.updatesession;

import com.vmware.vapi.bindings.Structure;

/** The certificate an uploaded item is signed with. */
public class CertificateInfo implements Structure {
   private String issuer;
   private String subject;
   private Boolean selfSigned;
   private String x509;

   public String getIssuer() {
      return issuer;
   }

   public void setIssuer(String issuer) {
      this.issuer = issuer;
   }

   public String getSubject() {
      return subject;
   }

   public void setSubject(String subject) {
      this.subject = subject;
   }

   public Boolean getSelfSigned() {
      return selfSigned;
   }

   public void setSelfSigned(Boolean selfSigned) {
      this.selfSigned = selfSigned;
   }

   public String getX509() {
      return x509;
   }

   public void setX509(String x509) {
      this.x509 = x509;
   }
}
