package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

/**
 * Base validator class for validators.
 */
public abstract class BaseValidator {

   /**
    * Checks if an object is not null.
    *
    * @throws com.vmware.vapi.std.errors.Error
    *           in case the checking fails. The type of Error is decided by
    *           particular validation.
    */
   public <T> void validateRequired(T input, Class<? extends com.vmware.vapi.std.errors.Error> error,
         MessageKeys messageKey, Object... args) {
      // The caller chooses the error type and message key; args fill in the message.
      if (input == null) {
         throw VapiErrorBuilder.build(error, messageKey, args);
      }
   }

   /**
    * Checks if an object is not null.
    *
    * @throws InvalidArgument
    *           in case the checking fails.
    */
   public <T> void validateRequired(T input, String fieldName) {
      // Convenience form: a null input becomes InvalidArgument naming fieldName.
      validateRequired(input, InvalidArgument.class, MessageKeys.validate_missing_required_field, fieldName);
   }

   public <T> void validate(T input, Class<? extends com.vmware.vapi.std.errors.Error> error, MessageKeys messageKey,
         Object... args) {

   }

   /**
    * Uses the generic invalid-parameter key and passes the input itself as the message argument.
    */
   public <T> void validate(T input) {
      validate(input, InvalidArgument.class, MessageKeys.validate_general_invalid_parameter, input);
   }
}
