/*
 * Wraps the rejected schema as the single urlSchema field of INVALID_URL_SCHEMA, which yields an
 * HTTP 400 response.
 */
package com.vmware.cl.vcsp.exceptions;

/**
 * Thrown when local service detects invalid URL schema.
 */
public class VcspInvalidUrlSchemaException extends VcspException {
   private static final long serialVersionUID = 1L;

   public VcspInvalidUrlSchemaException(final String urlSchema) {
      super(Errors.INVALID_URL_SCHEMA, urlSchema);
   }
}
