// Stand-in for the absent com.vmware.vcde.common.services.cert type CertificateMessageKeys: only the members this project calls.
package com.vmware.vcde.common.services.cert;

import com.vmware.vapi.std.LocalizableMessage;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Findings of a certificate check, with their messages.
 */
public enum CertificateMessageKeys {
   CERTIFICATE_SELF_SIGNED("The certificate is self-signed."),
   CERTIFICATE_UNTRUSTED("The certificate is not trusted."),
   CERTIFICATE_EXPIRED("The certificate has expired."),
   CERTIFICATE_FUTURE("The certificate is not yet valid."),
   CERTIFICATE_UNKNOWN("The certificate could not be verified."),
   CERTIFICATE_INVALID("The certificate or the signature of the manifest is not valid.");

   private final String defaultMessage;

   CertificateMessageKeys(String defaultMessage) {
      this.defaultMessage = defaultMessage;
   }

   public LocalizableMessage getLocalizable(Object... args) {
      List<String> texts = new ArrayList<>();
      for (Object arg : args) {
         texts.add(String.valueOf(arg));
      }
      return new LocalizableMessage("com.vmware.vcde.cert." + name().toLowerCase(),
            MessageFormat.format(defaultMessage, args), texts);
   }
}
