/*
 * Validates the subscription settings of a subscribed content library on create, update and probe,
 * throwing an InvalidArgument error from VapiErrorBuilder at the first failure. The three entry
 * points differ in which fields must be present: create requires the authentication method, both
 * sync flags and the URL; update requires none; probe requires only the URL. All three then share
 * checkSubscriptionUrl, and create and update also run checkAuthentication. The file scheme is
 * accepted only while the shared global configuration enables local file system backings.
 * isVcPublishedUrl is a separate query that classifies a URL by the shape of its path and returns
 * false rather than throwing.
 */
package com.vmware.cl.vapi.validators;

import com.google.common.collect.ImmutableList;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.mount.utils.NfsUriUtil;
import com.vmware.cl.storage.validators.PathValidator;
import com.vmware.cl.utils.GlobalConfigPropertiesUtils;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionInfoValidator extends BaseValidator {
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionInfoValidator.class);
    /**
     * Field names passed to the required-field checks so errors name the missing input.
     */
    final String FIELD_AUTHENTICATION_METHOD = "authenticationMethod";
    final String FIELD_AUTOMATIC_SYNC_ENABLED = "automaticSyncEnabled";
    final String FIELD_ON_DEMAND = "onDemand";
    final String FIELD_SUBSCRIPTION_URL = "subscriptionUrl";
    /**
     * Schemes treated as remote, each of which must carry a host; the URI scheme is lowercased
     * before comparison.
     */
    private static final List<String> SUPPORTED_REMOTE_URL_SCHEMES = ImmutableList.of("http", "https", "nfs", "smb");
    private GlobalConfigPropertiesUtils globalConfig;
    private PrimitiveTypeValidator primitiveTypeValidator;
    private PathValidator pathValidator;

    @Autowired
    public SubscriptionInfoValidator(GlobalConfigPropertiesUtils globalConfig,
                            PrimitiveTypeValidator primitiveTypeValidator,
                            PathValidator pathValidator) {
        this.globalConfig = globalConfig;
        this.primitiveTypeValidator = primitiveTypeValidator;
        this.pathValidator = pathValidator;
    }

    public void validateCreate(SubscriptionInfo info) {
        // A null info is treated as not supplied and passes with no checks.
        if (info == null)
            return;

        // All presence checks run before the cross-field credential and URL checks, so a missing
        // field is reported first.
        validateRequired(info.getAuthenticationMethod(), FIELD_AUTHENTICATION_METHOD);
        primitiveTypeValidator.validateRequired(info.getAutomaticSyncEnabled(), FIELD_AUTOMATIC_SYNC_ENABLED);
        primitiveTypeValidator.validate(info.getAutomaticSyncEnabled());

        primitiveTypeValidator.validateRequired(info.getOnDemand(), FIELD_ON_DEMAND);
        primitiveTypeValidator.validate(info.getOnDemand());

        primitiveTypeValidator.validate(info.getPassword());
        primitiveTypeValidator.validate(info.getSslThumbprint());

        primitiveTypeValidator.validateRequired(info.getSubscriptionUrl(), FIELD_SUBSCRIPTION_URL);
        primitiveTypeValidator.validate(info.getSubscriptionUrl());

        primitiveTypeValidator.validate(info.getUserName());

        checkAuthentication(info);
        checkSubscriptionUrl(info);
    }

    public void validateUpdate(SubscriptionInfo info) {
        if (info == null)
            return;

        // Update requires no field, which allows partial changes; the credential check below is
        // skipped when no authentication method is sent.
        primitiveTypeValidator.validate(info.getAutomaticSyncEnabled());
        primitiveTypeValidator.validate(info.getOnDemand());
        primitiveTypeValidator.validate(info.getPassword());
        primitiveTypeValidator.validate(info.getSslThumbprint());
        primitiveTypeValidator.validate(info.getSubscriptionUrl());
        primitiveTypeValidator.validate(info.getUserName());

        checkAuthentication(info);
        checkSubscriptionUrl(info);
    }

    public void validateProbe(SubscriptionInfo info) {
        if (info == null)
            return;

        // Probe looks only at the URL; credentials are not checked.
        primitiveTypeValidator.validateRequired(info.getSubscriptionUrl(), FIELD_SUBSCRIPTION_URL);
        primitiveTypeValidator.validate(info.getSubscriptionUrl());

        checkSubscriptionUrl(info);
    }

    private void checkAuthentication(SubscriptionInfo info) {
        SubscriptionInfo.AuthenticationMethod authMethod = info.getAuthenticationMethod();
        // With no method there is nothing to check; create has already required one.
        if (authMethod == null) {
            return;
        }

        if (SubscriptionInfo.AuthenticationMethod.BASIC.equals(authMethod)) {
            // Password must be non-empty, at most 128 characters, and free of newlines and tabs.
            char[] password = info.getPassword();
            // For example, a null, empty or 129-character password fails here with the generic
            // credentials error, which does not say which part was wrong.
            if (ArrayUtils.isEmpty(password) || password.length > 128) {
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_authentication_invalid_credentials);
            }
            for (int i = 0; i < password.length; i++) {
                if (password[i] == '\n' || password[i] == '\t') {
                    throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_authentication_invalid_credentials);
                }
            }

            String username = info.getUserName();
            // Username must be present, at most 80 characters, without control characters or ':'.
            if (username == null
                    || username.length() > 80
                    || Pattern.matches(".*\\p{Cntrl}.*", username)
                    || StringUtils.contains(username, ':')) {
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_authentication_invalid_credentials);
            }
        }
        else if (!SubscriptionInfo.AuthenticationMethod.NONE.equals(authMethod)) {
            // Any method besides BASIC and NONE is rejected and named in the error; NONE needs no
            // further fields.
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_authentication_invalid_type, authMethod);
        }
    }

    private void checkSubscriptionUrl(SubscriptionInfo info) {
        URI uri = info.getSubscriptionUrl();
        // No URL means nothing to check, the usual case for an update that leaves the URL alone.
        if (uri == null) {
            return;
        }
        String host = uri.getHost();

        if (uri.getScheme() == null) {
            // A relative URI such as //host/lib.json has no scheme, so it is rejected as a bad
            // format before any scheme-specific rule.
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_url_format, uri.toString());
        }
        if (SUPPORTED_REMOTE_URL_SCHEMES.contains(uri.getScheme().toLowerCase(Locale.ENGLISH))) {
            // StringUtils.isEmpty covers both a null host, which java.net.URI returns when the
            // authority is not a server name, and an empty one.
            if (StringUtils.isEmpty(host)) {
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.no_hostname_in_url, uri.toString());
            }
            // Only nfs URLs get the extra PathValidator checks; http, https and smb stop after the
            // host check.
            if (NfsUriUtil.isNfsScheme(uri)) {
                pathValidator.checkNfsUri(uri);
            }
        } else if (uri.getScheme().equalsIgnoreCase("file")) {
            // validate that local file system creation is enabled
            if (!globalConfig.isClsLocalFileSystemBackingsEnabled()) {
                // When local file system backings are disabled, the file scheme gets the same
                // invalid-scheme error as an unknown scheme.
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_url_schema, uri.getScheme());
            }
        } else if (!uri.getScheme().equalsIgnoreCase("ds")) {
            // Reached for every scheme other than the remote ones, file and ds; ds URLs pass with
            // no further checks.
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_url_schema, uri.getScheme());
        }
    }

    /**
     * Determines whether the subscription URL points to a VC published library.
     * This is determined by checking that the path ends with vcsp/lib/&lt;UUID&gt;/lib.json.
     */
    public boolean isVcPublishedUrl(URI subscriptionUrl) {
        String path = subscriptionUrl.getPath();
        logger.debug("Inside hyper method is vc pub url");
        // getPath() is null for an opaque URI, one with no slash after the scheme's colon, and
        // such a URI is classed as not VC published.
        if (path == null) {
            logger.error("Path in subscriptionUrl {} is null", subscriptionUrl);
            return false;
        }
        // For example, /cl/vcsp/lib/<uuid>/lib.json splits into "", cl, vcsp, lib, the UUID and
        // lib.json. Only the last four elements are compared below, so at least four are needed.
        String[] pathElements = subscriptionUrl.getPath().split("/");
        int size = pathElements.length;
        if (size < 4) {
            return false;
        }
        String secondLastUrlElement = null;
        try {
            // Parsing and printing the UUID gives its lowercase canonical form. Comparing that
            // with the raw element below rejects IDs in uppercase, or in any other form that
            // UUID.fromString accepts but does not print back the same.
            secondLastUrlElement = UUID.fromString(pathElements[size - 2]).toString();
        } catch (IllegalArgumentException e) {
            logger.debug("Subscription URL '{}' is not from a VC published library as the second last path element '{}' "
                    + "is not a valid UUID.", subscriptionUrl, pathElements[size - 2]);
            return false;
        }
        if (pathElements[size - 1].equals("lib.json")
                && pathElements[size - 2].equals(secondLastUrlElement)
                && pathElements[size - 3].equals("/lib/".replaceAll("/", ""))
                && pathElements[size - 4].equals("vcsp")) {
            return true;
        }
        return false;
    }


}
