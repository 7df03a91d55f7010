// Stand-in for the absent com.vmware.vcde.common.services.cert type CertValidateResult: only the members this project calls.
package com.vmware.vcde.common.services.cert;

import java.util.Collection;

/**
 * The outcome of a certificate check: the checked object, the findings, and whether one of them
 * is fatal.
 */
public class CertValidateResult<T> {
   private final T result;
   private final Collection<CertificateMessageKeys> errors;
   private final boolean fatalError;

   public CertValidateResult(T result, Collection<CertificateMessageKeys> errors, boolean fatalError) {
      this.result = result;
      this.errors = errors;
      this.fatalError = fatalError;
   }

   public T getResult() {
      return result;
   }

   public Collection<CertificateMessageKeys> getErrors() {
      return errors;
   }

   public boolean hasFatalError() {
      return fatalError;
   }

   /** The default messages of the findings, joined by "; ". */
   public String getErrorMessages() {
      StringBuilder text = new StringBuilder();
      for (CertificateMessageKeys error : errors) {
         text.append(text.length() > 0 ? "; " : "").append(error.getLocalizable().getDefaultMessage());
      }
      return text.toString();
   }

   @Override
   public String toString() {
      return "CertValidateResult{errors=" + errors + ", fatal=" + fatalError + "}";
   }
}
