/*
 * Exception for a conflict with an existing object, converted to a vAPI AlreadyExists error.
 */
package com.vmware.cl.exception;

import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

public class AlreadyExistsException extends ContentLibraryException {

   private static final long serialVersionUID = 1L;

   public AlreadyExistsException(String message) {
      super(message);
   }

   @Override
   public com.vmware.vapi.std.errors.Error toVapiError() {
      // Reuses the inherited single localizable message, so the constructor text becomes the
      // error's message.
      return VapiErrorBuilder.build(AlreadyExists.class, getLocalizableMessages());
   }
}
