// Stand-in for the absent com.vmware.vcde.common.services.exceptions type CertificateValidationException: only the members this project calls.
package com.vmware.vcde.common.services.exceptions;

import com.vmware.vcde.common.services.cert.CertValidateResult;
import com.vmware.vcde.common.services.cert.CertificateMessageKeys;

import java.util.Collections;

/**
 * A certificate check that failed; carries the check's result.
 */
public class CertificateValidationException extends RuntimeException {
   private static final long serialVersionUID = 1L;
   private final CertValidateResult<?> certValidationResult;

   public CertificateValidationException(CertValidateResult<?> certValidationResult) {
      super(String.valueOf(certValidationResult));
      this.certValidationResult = certValidationResult;
   }

   /** A failure without a check result: reported as an unknown, fatal certificate problem. */
   public CertificateValidationException(String message) {
      super(message);
      this.certValidationResult = new CertValidateResult<Object>(null,
            Collections.singletonList(CertificateMessageKeys.CERTIFICATE_UNKNOWN), true);
   }

   public CertValidateResult<?> getCertValidationResult() {
      return certValidationResult;
   }
}
