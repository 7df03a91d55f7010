/*
 * Carries LIBRARY_NOT_FOUND with no values, matching that constant's empty extra-field list; the
 * response is 404.
 */
package com.vmware.cl.vcsp.exceptions;

/**
 * Thrown when VCSP library do not exist.
 */
public class VcspLibraryNotFoundException extends VcspException {
   private static final long serialVersionUID = 1L;

   public VcspLibraryNotFoundException() {
      super(Errors.LIBRARY_NOT_FOUND);
   }

}
