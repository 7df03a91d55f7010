/*
 * Maps a bad-request detail string onto HTTP_REQUEST_ERROR, whose single extra field is
 * detailedMessage.
 */
package com.vmware.cl.vcsp.exceptions;

/**
 * Thrown when local service detects bad HTTP request.
 */
public class VcspBadRequestException extends VcspException {
   private static final long serialVersionUID = 1L;

   public VcspBadRequestException(String detailedMessage) {
      super(Errors.HTTP_REQUEST_ERROR, detailedMessage);
   }

}
