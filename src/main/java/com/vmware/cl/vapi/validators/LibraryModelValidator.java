/*
 * Checks library models before local or subscribed creation, before updates, and checks library
 * find specs, throwing on the first rule broken. Both create paths go through validateCreate,
 * which hands field checks to the primitive, storage backing, publish info and subscription info
 * validators, then applies the name and description limits. checkName trims the name and writes it
 * back, so validation changes the model. Subscribed libraries whose subscription URL uses NFS or
 * SMB get one more check: LibraryUtilityService must accept each storage backing for zero copy. A
 * null model passes every entry point except validateFind.
 */
package com.vmware.cl.vapi.validators;

import com.google.common.base.Preconditions;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.mount.utils.NfsUriUtil;
import com.vmware.cl.mount.utils.SmbUriUtil;
import com.vmware.cl.utils.LibraryUtilityService;
import com.vmware.content.LibraryModel;
import com.vmware.content.LibraryTypes;
import com.vmware.content.library.StorageBacking;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LibraryModelValidator extends BaseValidator {
    private static final Logger logger = LoggerFactory.getLogger(LibraryModelValidator.class);
    private final LibraryUtilityService libUtilityService;

    /**
     * Field names passed to validateRequired, so a missing-field error names the field.
     */
    final String FIELD_NAME = "name";
    final String FIELD_STORAGE_BACKINGS = "storageBackings";
    final String FIELD_PUBLISH_INFO = "publishInfo";
    final String FIELD_SUBSCRIPTION_INFO = "subscriptionInfo";

    private final PrimitiveTypeValidator primitiveTypeValidator;
    private final PublishInfoValidator publishInfoValidator;
    private final SubscriptionInfoValidator subscriptionInfoValidator;
    private final StorageBackingValidator storageBackingValidator;

    /**
     * Preconditions makes construction fail with a NullPointerException that names the first
     * missing collaborator.
     */
    @Autowired
    public LibraryModelValidator(
            LibraryUtilityService libUtilityService,
            PrimitiveTypeValidator primitiveTypeValidator,
            PublishInfoValidator publishInfoValidator,
            SubscriptionInfoValidator subscriptionInfoValidator,
            StorageBackingValidator storageBackingValidator) {
        this.libUtilityService = Preconditions.checkNotNull(libUtilityService,
                "LibraryUtilityService is null");
        this.primitiveTypeValidator = Preconditions.checkNotNull(primitiveTypeValidator,
                "PrimitiveTypeValidator is null");
        this.publishInfoValidator = Preconditions.checkNotNull(publishInfoValidator,
                "PublishInfoValidator is null");
        this.subscriptionInfoValidator = Preconditions.checkNotNull(subscriptionInfoValidator,
                "SubscriptionInfoValidator is null");
        this.storageBackingValidator = Preconditions.checkNotNull(storageBackingValidator,
                "StorageBackingValidator is null");
    }

    /**
     * A null library passes silently; only the shared create checks run, with no zero-copy check.
     */
    public void validateCreateLocal(LibraryModel library) {
        if (library == null) {
            return;
        }
        validateCreate(library);
    }

    /**
     * The zero-copy step runs after the create checks and does nothing unless the type is
     * SUBSCRIBED and a subscription URL is set.
     */
    public void validateCreateSubscribed(LibraryModel library) {
        if (library == null) {
            return;
        }
        validateCreate(library);
        validateSubscribedLibrary(library);
    }

    private void validateCreate(LibraryModel library) {
        primitiveTypeValidator.validate(library.getDescription());
        // The name is required only on create; validateUpdate accepts a missing name.
        primitiveTypeValidator.validateRequired(library.getName(), FIELD_NAME);
        primitiveTypeValidator.validate(library.getName());

        List<StorageBacking> storageBackings = library.getStorageBackings();
        // Exactly one storage backing is allowed: null or empty raises storage_backing_required
        // with the library name, and two or more raise multiple_storage_backings_unsupported.
        if (storageBackings == null || storageBackings.isEmpty()) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.storage_backing_required,
                    library.getName());
        }
        if (storageBackings.size() > 1) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.multiple_storage_backings_unsupported);
        }
        // Given the size checks above, this loop runs exactly once.
        for (StorageBacking storageBacking : storageBackings) {
            storageBackingValidator.validateRequired(storageBacking, FIELD_STORAGE_BACKINGS);
            storageBackingValidator.validateCreate(storageBacking);
        }
        publishInfoValidator.validateCreate(library.getPublishInfo());
        subscriptionInfoValidator.validateCreate(library.getSubscriptionInfo());
        primitiveTypeValidator.validateServerGuid(library.getServerGuid());
        // Runs after the delegate checks, so the name seen earlier in this method is still
        // untrimmed.
        checkName(library);
        checkDescription(library);
    }

    /**
     * Every field is optional on update and storage backings are not checked, but the version is
     * checked, which the create path does not do.
     */
    public void validateUpdate(LibraryModel library) {
        if (library == null) {
            return;
        }
        primitiveTypeValidator.validate(library.getDescription());
        primitiveTypeValidator.validate(library.getName());
        primitiveTypeValidator.validate(library.getVersion());
        publishInfoValidator.validateUpdate(library.getPublishInfo());
        subscriptionInfoValidator.validateUpdate(library.getSubscriptionInfo());
        checkName(library);
        checkDescription(library);
        // Uses the backings carried in the update model; if there are none, the zero-copy check
        // returns early.
        validateSubscribedLibrary(library);
    }

    /**
     * Either a name or a type is required, and a given name must not be empty; find itself must be
     * non-null because it is dereferenced.
     */
    public void validateFind(LibraryTypes.FindSpec find) {
        if (find.getName() == null && find.getType() == null) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.find_library_spec_empty);
        }
        if (find.getName() != null && find.getName().isEmpty()) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.name_empty);
        }
    }

    /**
     * Trims the stored name before checking, so "   " becomes "" and fails as name_empty. Length
     * is counted after trimming: 80 characters plus a leading space becomes 80 and passes.
     */
    private void checkName(final LibraryModel basePojo) {
        if (basePojo.getName() == null) {
            return;
        }
        basePojo.setName(basePojo.getName().trim());
        if (StringUtils.isEmpty(basePojo.getName())) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.name_empty);
        }

        final int MAX_LENGTH_NAME = 80;
        if (basePojo.getName().length() > MAX_LENGTH_NAME) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.string_too_long, "name",
                    MAX_LENGTH_NAME);
        }
    }

    /**
     * The description is not trimmed: 2000 characters pass and 2001 fail.
     */
    private void checkDescription(final LibraryModel basePojo) {
        if (basePojo.getDescription() == null) {
            return;
        }

        final int MAX_DESC_LENGTH = 2000;
        if (basePojo.getDescription().length() > MAX_DESC_LENGTH) {
            throw VapiErrorBuilder
                    .build(InvalidArgument.class, MessageKeys.string_too_long, "description",
                            MAX_DESC_LENGTH);
        }
    }

    /**
     * Each guard below returns quietly, so only a SUBSCRIBED library with a subscription URL
     * reaches the zero-copy check.
     */
    private void validateSubscribedLibrary(LibraryModel library) {
        // For a subscribed library, check whether the provided storage backing is
        // supported for zero copy.
        // ZeroCopy Subscribed library types: NFS and SMB
        if (library == null) {
            return;
        }
        if (library.getType() != LibraryModel.LibraryType.SUBSCRIBED) {
            return;
        }
        if (library.getSubscriptionInfo() == null) {
            return;
        }

        URI subscriptionUrl = library.getSubscriptionInfo().getSubscriptionUrl();
        if (subscriptionUrl == null) {
            return;
        }

        checkZeroCopySubscribedLibrary(library);
    }

    private void checkZeroCopySubscribedLibrary(LibraryModel library) {
        URI subscriptionUrl = library.getSubscriptionInfo().getSubscriptionUrl();
        // Only NFS and SMB subscription URLs need zero copy; any other scheme is accepted here.
        if (!(NfsUriUtil.isNfsScheme(subscriptionUrl) || SmbUriUtil.isSmbScheme(
                subscriptionUrl))) {
            return;
        }
        List<StorageBacking> storageBackings = library.getStorageBackings();
        if (storageBackings == null || storageBackings.isEmpty()) {
            return;
        }
        // Check whether the provided storage backing is supported for zero copy.
        for (StorageBacking sb : storageBackings) {
            // The error names the backing's storage URI when it is set, otherwise the part of the
            // datastore ID before the first colon, so "abc:def" is reported as "abc".
            if (!libUtilityService.isZeroCopySubscribed(subscriptionUrl, sb)) {
                throw VapiErrorBuilder
                        .build(InvalidArgument.class, MessageKeys.subscription_url_unsupported_on_storage_backing,
                                subscriptionUrl, (sb.getStorageUri() != null) ?
                                        sb.getStorageUri() :
                                        sb.getDatastoreId().split(":")[0]);
            }
        }
    }
}
