/*
 * Pairs an Errors constant with its positional values and builds the JSON only on demand.
 * createJson delegates to Errors.createJson, getMessage reads the message tag back out of that
 * JSON, and getStatusCode exposes the constant's HTTP status.
 */
package com.vmware.cl.vcsp.exceptions;

import com.vmware.cl.exception.ContentLibraryException;
import com.vmware.cl.vcsp.json.JsonMap;
import com.vmware.cl.vcsp.json.Tag;

/**
 * Parent class of VCSP exceptions.
 */
public class VcspException extends ContentLibraryException {
   private static final long serialVersionUID = 1L;
   private final Errors error;
   private final Object[] parameters;

   public VcspException(Errors error, Object... parameters) {
      super();
      this.error = error;
      this.parameters = parameters;
   }

   @Override
   public String getMessage() {
      // Builds the whole JSON on each call, so a mismatch in the number of values also throws
      // here.
      return createJson().getString(Tag.MESSAGE);
   }

   public JsonMap createJson() {
      return error.createJson(parameters);
   }

   public int getStatusCode() {
      return error.getHttpStatusCode();
   }
}
