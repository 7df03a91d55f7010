/*
 * Adds ID, session ID, server GUID and numeric range checks on top of BaseValidator's generic
 * validate. Each check has a full form that takes the error class, message key and arguments, and
 * a short form that supplies InvalidArgument or NotFound with a standard key. A null input passes
 * every ID check.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class PrimitiveTypeValidator extends BaseValidator {

    /**
     * Both bounds are inclusive: with bounds 1 and 10, 0 and 11 fail and 10 passes. When input is
     * non-null both bounds must be non-null, or unboxing throws NullPointerException. A null input
     * skips the range test but still goes through validate.
     */
    public void validateLongInRange(Long input, Long greaterEqual,
            Long lessThanEqual,
            Class<? extends com.vmware.vapi.std.errors.Error> error, MessageKeys messageKey, Object... messageArgs) {
        if (input != null && (input < greaterEqual || input > lessThanEqual)) {
            // If it is out of range, we will throw the intended exception. No need to do any
            // generic validation.
            throw VapiErrorBuilder.build(error, messageKey, messageArgs);
        }

        validate(input, error, messageKey, messageArgs);
    }

    public void validateLongInRange(Long input, Long greaterEqual, Long lessThanEqual) {
        validateLongInRange(input, greaterEqual, lessThanEqual, InvalidArgument.class,
                MessageKeys.validate_number_invalid_range, input, greaterEqual, lessThanEqual);
    }

    public void validateIDIsSessionID(String input, Class<? extends com.vmware.vapi.std.errors.Error> error,
            MessageKeys messageKey, Object... messageArgs) {
        if (input == null) {
            return;
        }

        // Requires exactly two colon-separated parts and checks only the first: "abc:def" checks
        // "abc", while "abc" and "a:b:c" fail. String.split drops trailing empty parts, so "abc:"
        // also fails.
        String[] sessionIDComponents = input.split(":");
        if (sessionIDComponents.length != 2) {
            throw VapiErrorBuilder.build(error, messageKey, messageArgs);
        }

        String sessionUniqueID = sessionIDComponents[0];
        validateID(sessionUniqueID, error, messageKey, messageArgs);
    }

    public void validateServerGuid(String serverGuid) {
        if (serverGuid == null) {
            return;
        }

        // Lowercased before the ID check, but the error message shows the GUID as given.
        validateID(serverGuid.toLowerCase(), InvalidArgument.class, MessageKeys.invalid_server_guid, serverGuid);
    }

    public void validateIDIsSessionID(String input, String resourceType) {
        validateIDIsSessionID(input, NotFound.class, MessageKeys.validate_id_not_found, input, resourceType);
    }

    public void validateID(String input, Class<? extends com.vmware.vapi.std.errors.Error> error,
            MessageKeys messageKey, Object... messageArgs) {
        if (input == null) {
            return;
        }

        // An empty string fails here even though null is accepted above.
        if (StringUtils.isEmpty(input) || ClsIdUtils.isInvalidId(input)) {
            throw VapiErrorBuilder.build(error, messageKey, messageArgs);
        }
    }

    public void validateID(String input, String resourceType) {
        validateID(input, NotFound.class, MessageKeys.validate_id_not_found, input, resourceType);
    }

    /**
     * Only the generic validate runs; no ID format check is applied.
     */
    public void validateIDIsVmodlID(String input, Class<? extends com.vmware.vapi.std.errors.Error> error,
            MessageKeys messageKey, Object... messageArgs) {
        validate(input, error, messageKey, messageArgs);
    }

    public void validateIDIsVmodlID(String input, String resourceType) {
        validateIDIsVmodlID(input, NotFound.class, MessageKeys.validate_id_not_found, input, resourceType);
    }
}
