/*
 * Reports a file with no usable HTTP hrefs as FILE_HAS_NO_HREFS, passing the name as its fileName
 * field.
 */
package com.vmware.cl.vcsp.exceptions;

/**
 * Exception thrown in case of adding file without supported HREF protocol to CL Service.
 */
public class VcspFileHrefException extends VcspException {
   private static final long serialVersionUID = 1L;

   public VcspFileHrefException(String fileName) {
      super(Errors.FILE_HAS_NO_HREFS, fileName);
   }

}
