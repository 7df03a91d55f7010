/*
 * Exception for an element of the wrong type, converted to a vAPI InvalidElementType error.
 */
package com.vmware.cl.exception;

import com.vmware.vapi.std.errors.InvalidElementType;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

public class InvalidElementTypeException extends ContentLibraryException {

   private static final long serialVersionUID = 1L;

   public InvalidElementTypeException(String message) {
      super(message);
   }

   @Override
   public com.vmware.vapi.std.errors.Error toVapiError() {
      // Carries the constructor message as the error's single localizable message.
      return VapiErrorBuilder.build(InvalidElementType.class, getLocalizableMessages());
   }
}
