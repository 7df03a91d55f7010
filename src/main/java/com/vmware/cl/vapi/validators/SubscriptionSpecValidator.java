/*
 * Validates the create and update specs for library subscriptions, throwing an InvalidArgument
 * error from VapiErrorBuilder at the first failure. Host and name checks come from InputValidator,
 * placement IDs from PlacementValidator and the storage backing from StorageBackingValidator. This
 * class chooses which of them apply according to the target, the location and the fields present.
 * Validation also rewrites the spec: the vCenter hostname and the new library name are replaced
 * with the trimmed values InputValidator returns, so later code sees those values. Create also
 * depends on the source library entity, because a library published with BASIC authentication
 * cannot get a newly created subscribed library.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vsphere.validators.PlacementValidator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionSpecValidator {

    private final InputValidator inputValidator;
    private final PlacementValidator placementValidator;
    private final PrimitiveTypeValidator primitiveTypeValidator;
    private final StorageBackingValidator storageBackingValidator;

    @Autowired
    public SubscriptionSpecValidator(InputValidator inputValidator,
                                     PlacementValidator placementValidator,
                                     PrimitiveTypeValidator primitiveTypeValidator,
                                     StorageBackingValidator storageBackingValidator) {
        this.inputValidator = inputValidator;
        this.placementValidator = placementValidator;
        this.primitiveTypeValidator = primitiveTypeValidator;
        this.storageBackingValidator = storageBackingValidator;
    }

    public void validateUpdateSpec(SubscriptionsTypes.UpdateSpec updateSpec) {
        // The spec must be present before any of its getters are called.
        primitiveTypeValidator.validateRequired(updateSpec, "spec");
        // An update must change something, so a spec whose vCenter part and placement part are
        // both empty is rejected.
        if (isVcenterSpecEmpty(updateSpec.getSubscribedLibraryVcenter())
                && isUpdatePlacementSpecEmpty(updateSpec.getSubscribedLibraryPlacement())) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.subscription_update_spec_empty);
        }

        // Once a placement object is sent, it must name both a folder and a resource pool even if
        // all its fields are empty, because this test looks at the object and not at
        // isUpdatePlacementSpecEmpty.
        if (updateSpec.getSubscribedLibraryPlacement() != null) {
            if (StringUtils.isEmpty(updateSpec.getSubscribedLibraryPlacement().getFolder())
                    || StringUtils.isEmpty(updateSpec.getSubscribedLibraryPlacement().getResourcePool())) {
                // folder id and resource pool are required for the placement spec update
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.subscription_placement_spec_missing_required_fields);
            }

            placementValidator.validateFolderId(updateSpec.getSubscribedLibraryPlacement().getFolder());
            // On update only the folder and network IDs go to PlacementValidator; cluster, host
            // and resource pool are not checked here.
            placementValidator.validateNetworkId(updateSpec.getSubscribedLibraryPlacement().getNetwork());
        }

        if (!isVcenterSpecEmpty(updateSpec.getSubscribedLibraryVcenter())) {
            // The hostname is stored back before the port check, so validatePort and later code
            // both get the trimmed form. A vCenter part that sets only the port still reaches
            // validateHost with an empty hostname.
            final String trimmedHostname = inputValidator.validateHost(updateSpec.getSubscribedLibraryVcenter().getHostname());
            updateSpec.getSubscribedLibraryVcenter().setHostname(trimmedHostname);
            inputValidator.validatePort(updateSpec.getSubscribedLibraryVcenter().getHttpsPort(), trimmedHostname);
        }
    }

    private boolean isVcenterSpecEmpty(SubscriptionsTypes.UpdateSpecVcenter vcenterSpec) {
        // Empty means null, or neither a hostname nor a port; a port alone counts as a change.
        return vcenterSpec == null
                || (StringUtils.isEmpty(vcenterSpec.getHostname())
                    && vcenterSpec.getHttpsPort() == null);
    }

    private boolean isUpdatePlacementSpecEmpty(SubscriptionsTypes.UpdateSpecPlacement placementSpec) {
        // Empty means null, or all five placement fields null or empty.
        return placementSpec == null
                || (StringUtils.isEmpty(placementSpec.getFolder())
                    && StringUtils.isEmpty(placementSpec.getCluster())
                    && StringUtils.isEmpty(placementSpec.getResourcePool())
                    && StringUtils.isEmpty(placementSpec.getHost())
                    && StringUtils.isEmpty(placementSpec.getNetwork()));
    }

    public void validateCreateSpec(LibraryEntity libraryEntity, SubscriptionsTypes.CreateSpecSubscribedLibrary createSpec) {
        // Target and location must be present before the branches below read them.
        primitiveTypeValidator.validateRequired(createSpec, "spec");
        primitiveTypeValidator.validateRequired(createSpec.getTarget(), "target");
        primitiveTypeValidator.validateRequired(createSpec.getLocation(), "location");

        if (SubscriptionsTypes.Location.REMOTE.equals(createSpec.getLocation())) {
            primitiveTypeValidator.validateRequired(createSpec.getVcenter(), "vcenter");
            // Checked directly so a missing hostname gets the required-field error naming hostname
            // before validateHost runs.
            if (StringUtils.isEmpty(createSpec.getVcenter().getHostname())) {
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.validate_missing_required_field, "hostname");
            }
            final String trimmedHostname = inputValidator.validateHost(createSpec.getVcenter().getHostname());
            createSpec.getVcenter().setHostname(trimmedHostname);
            inputValidator.validatePort(createSpec.getVcenter().getHttpsPort(), trimmedHostname);
        }

        // An existing subscribed library is referenced only by ID. Any other target creates a new
        // library, which must pass the publish-authentication rule and the new-library spec
        // checks.
        if (SubscriptionsTypes.CreateSpecSubscribedLibrary.Target.USE_EXISTING.equals(createSpec.getTarget())) {
            validateExistingSubscribedLibrarySpec(createSpec.getSubscribedLibrary());
        } else {
            // A library published with BASIC authentication cannot get a newly created subscriber,
            // and the error names that library and its ID.
            if (libraryEntity.getPublishAuthenticationMethod().equals(PublishInfo.AuthenticationMethod.BASIC)) {
                throw VapiErrorBuilder.build(InvalidArgument.class,
                        MessageKeys.unsupported_authenticated_subscriber_creation,
                        libraryEntity.getName(), libraryEntity.getId());
            }
            validateNewSubscribedLibrarySpec(createSpec.getNewSubscribedLibrary());
        }

        // Placement is required for both targets and is checked after the target-specific rules.
        validateCreatePlacementSpec(createSpec.getPlacement());
    }

    private void validateCreatePlacementSpec(SubscriptionsTypes.CreateSpecPlacement createSpecPlacement) {
        if (isCreatePlacementSpecInvalid(createSpecPlacement)) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.subscription_placement_spec_missing_required_fields);
        }

        placementValidator.validatePlacementTargets(createSpecPlacement.getResourcePool(), createSpecPlacement.getHost(), createSpecPlacement.getCluster());
        placementValidator.validateFolderId(createSpecPlacement.getFolder());
        placementValidator.validateNetworkId(createSpecPlacement.getNetwork());
    }

    private void validateNewSubscribedLibrarySpec(SubscriptionsTypes.CreateSpecNewSubscribedLibrary newSubscribedLibrarySpec) {
        primitiveTypeValidator.validateRequired(newSubscribedLibrarySpec.getName(), "name");

        final String trimmedName = inputValidator.validateName(newSubscribedLibrarySpec.getName());
        // The trimmed name is stored back into the spec, so the storage_backing_required error
        // below reports the trimmed name.
        newSubscribedLibrarySpec.setName(trimmedName);
        inputValidator.validateDescription(newSubscribedLibrarySpec.getDescription());

        final List<StorageBacking> storageBackings = newSubscribedLibrarySpec.getStorageBackings();
        // Exactly one storage backing is accepted: none gives storage_backing_required, and two or
        // more give multiple_storage_backings_unsupported.
        if (storageBackings == null || storageBackings.isEmpty()) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.storage_backing_required, newSubscribedLibrarySpec.getName());
        } else if (storageBackings.size() > 1) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.multiple_storage_backings_unsupported);
        }

        validateStorageBacking(storageBackings.get(0));
    }

    private void validateExistingSubscribedLibrarySpec(String subscribedLibrary) {
        primitiveTypeValidator.validateRequired(subscribedLibrary, "subscribedLibrary");
        // The ID must be of the library type named here.
        primitiveTypeValidator.validateID(subscribedLibrary, "com.vmware.content.Library");
    }

    private void validateStorageBacking(StorageBacking storageBacking) {
        // Only DATASTORE backings are allowed for a subscription. A backing with a null type is
        // not rejected here and goes on to StorageBackingValidator.validateCreate, which checks
        // that the type is present.
        if (storageBacking != null && storageBacking.getType() != null
                && !StorageBacking.Type.DATASTORE.equals(storageBacking.getType())) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.unsupported_storage_backing_type);
        }
        storageBackingValidator.validateCreate(storageBacking);
    }

    private boolean isCreatePlacementSpecInvalid(SubscriptionsTypes.CreateSpecPlacement createSpecPlacement) {
        // A placement is invalid when it is missing or lacks a folder or a resource pool; host and
        // cluster are left to validatePlacementTargets.
        return createSpecPlacement == null
                || StringUtils.isEmpty(createSpecPlacement.getFolder())
                || StringUtils.isEmpty(createSpecPlacement.getResourcePool());
    }
}
