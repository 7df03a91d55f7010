/*
 * Carries NOT_AUTHORIZED with no values, because that constant declares no extra fields; the
 * response is 401.
 */
package com.vmware.cl.vcsp.exceptions;

/**
 * Thrown when local service detects bad VC credentials.
 */
public class VcspNotAuthorizedException extends VcspException {
   private static final long serialVersionUID = 1L;

   public VcspNotAuthorizedException() {
      super(Errors.NOT_AUTHORIZED);
   }

}
