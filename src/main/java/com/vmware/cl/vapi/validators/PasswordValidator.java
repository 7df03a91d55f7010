package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.springframework.stereotype.Component;

@Component
public class PasswordValidator extends BaseValidator {

    public PasswordValidator() {
    }

    /**
     * A password is valid when it is non-null, between 8 and 128 characters long,
     * contains only letters, digits and printable ASCII special characters, and:
     *
     * (a) Contain at least one lower case character
     * (b) Contain at least one upper case character
     * (c) Contain at least one digit
     * (d) Contain at least one non-alphanumeric character
     *
     * @param password char array
     * @throws InvalidArgument if the password is invalid
     */
    public void validatePassword(char[] password) {
        boolean invalid = false;
        boolean uppercase = false;
        boolean lowercase = false;
        boolean digit = false;
        boolean special = false;

        if (password == null ||
                password.length < 8 ||
                password.length > 128) {
            invalid = true;
        } else {
            // Classification stops at the first character that is neither a letter, a digit nor
            // special. Character.isUpperCase, isLowerCase and isDigit also accept non-ASCII
            // letters and digits. For example, "Abcdefg1!" passes, while "abcdefg1" fails for lack
            // of an upper-case letter and a special character.
            for (char c : password) {
                if (Character.isUpperCase(c)) {
                    uppercase = true;
                } else if (Character.isLowerCase(c)) {
                    lowercase = true;
                } else if (Character.isDigit(c)) {
                    digit = true;
                } else if (isSpecial(c)) {
                    special = true;
                } else {
                    invalid = true;
                    break;
                }
            }
        }

        if (invalid || !(uppercase && lowercase && digit && special)) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.validate_authentication_invalid_password);
        }
    }

    /**
     * Covers space and every printable ASCII punctuation character: the gaps between the ranges
     * are exactly the digits and letters.
     */
    private boolean isSpecial(char c) {
        return c == ' '
            || c >= '!' && c <= '/'
            || c >= ':' && c <= '@'
            || c >= '[' && c <= '`'
            || c >= '{' && c <= '~';
    }
}
