/*
 * Checks a library's publish info for create and update. Create also requires the authentication
 * method and the published flag. Both paths run generic checks on published, user name, password
 * and persistJsonEnabled, then apply the authentication rules. Null publish info passes.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.content.library.PublishInfo;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PublishInfoValidator extends BaseValidator {

    @Autowired
    private PrimitiveTypeValidator primitiveTypeValidator;

    @Autowired
    private PasswordValidator passwordValidator;

    final String FIELD_AUTHENTICATION_METHOD = "authenticationMethod";
    final String FIELD_PUBLISHED = "published";

    public PublishInfoValidator() {
    }

    public void validateCreate(PublishInfo publishInfo) {
        if (publishInfo == null) {
            return;
        }

        validateRequired(publishInfo.getAuthenticationMethod(), FIELD_AUTHENTICATION_METHOD);
        primitiveTypeValidator.validateRequired(publishInfo.getPublished(), FIELD_PUBLISHED);
        primitiveTypeValidator.validate(publishInfo.getPublished());
        primitiveTypeValidator.validate(publishInfo.getUserName());
        primitiveTypeValidator.validate(publishInfo.getPassword());
        primitiveTypeValidator.validate(publishInfo.getPersistJsonEnabled());
        checkAuthentication(publishInfo, true);
    }

    public void validateUpdate(PublishInfo publishInfo) {
        if (publishInfo == null) {
            return;
        }

        primitiveTypeValidator.validate(publishInfo.getPublished());
        primitiveTypeValidator.validate(publishInfo.getUserName());
        primitiveTypeValidator.validate(publishInfo.getPassword());
        primitiveTypeValidator.validate(publishInfo.getPersistJsonEnabled());
        checkAuthentication(publishInfo, false);
    }

    /**
     * With no method given, the rules are skipped, which lets an update leave the method out;
     * create has already required it. The create flag matters only when the password is missing.
     */
    private void checkAuthentication(PublishInfo publishInfo, boolean create) {
        PublishInfo.AuthenticationMethod authMethod = publishInfo.getAuthenticationMethod();
        if (authMethod == null) {
            return;
        }

        // BASIC requires a password that passes PasswordValidator, and a missing password is
        // tolerated only on update. A given user name must be exactly "vcsp", matched
        // case-sensitively.
        if (PublishInfo.AuthenticationMethod.BASIC.equals(authMethod)) {
            char[] password = publishInfo.getPassword();
            if (password != null) {
                passwordValidator.validatePassword(password);
            } else if (create) {
                throw VapiErrorBuilder.build(InvalidArgument.class,
                        MessageKeys.validate_authentication_invalid_password);
            }

            String username = publishInfo.getUserName();
            if (username != null  && !"vcsp".equals(username)) {
                throw VapiErrorBuilder.build(InvalidArgument.class,
                        MessageKeys.published_library_basic_auth_user_name_vcsp_required,
                        "vcsp");
            }
        } else if (!PublishInfo.AuthenticationMethod.NONE.equals(authMethod)) {
            // Any method other than BASIC or NONE is rejected, with the method named in the
            // message.
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.validate_authentication_invalid_type, authMethod);
        }
    }
}
