package com.vmware.cl.exception;

import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

/**
 * The exception is thrown when the requested object is not found.
 */
public abstract class ObjectNotFoundException extends ContentLibraryException {
   private static final long serialVersionUID = 1L;

   public ObjectNotFoundException(String message) {
      super(message);
   }

   /**
    * Every not-found subclass surfaces as vAPI NotFound; being abstract, only a concrete subtype
    * can be thrown.
    */
   @Override
   public com.vmware.vapi.std.errors.Error toVapiError() {
      return VapiErrorBuilder.build(NotFound.class, getLocalizableMessages());
   }
}
