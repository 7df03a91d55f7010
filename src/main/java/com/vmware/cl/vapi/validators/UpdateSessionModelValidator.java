/*
 * Validates update session models for library items on create and update, throwing an
 * InvalidArgument error from VapiErrorBuilder. Create always checks the library item ID. The
 * warning behavior list is checked on create and update only while the OVA_SUPPORT feature is
 * enabled, which is read from FeatureManager on each call.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.content.library.item.updatesession.WarningType;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdateSessionModelValidator extends BaseValidator {
    @Autowired
    private PrimitiveTypeValidator primitiveTypeValidator;

    @Autowired
    private FeatureManager featureManager;

    public void validateCreate(UpdateSessionModel spec) {
        primitiveTypeValidator.validateRequired(spec.getLibraryItemId(), "libraryItemId");
        primitiveTypeValidator.validateID(spec.getLibraryItemId(), "com.vmware.content.library.Item");

        if (featureManager.isEnabled(Feature.OVA_SUPPORT)) {
            validateWarningBehavior(spec.getWarningBehavior());
        }
    }

    public void validateUpdate(UpdateSessionModel spec) {
        if (!featureManager.isEnabled(Feature.OVA_SUPPORT)) {
            // With the feature off, update performs no checks at all.
            return;
        }
        validateWarningBehavior(spec.getWarningBehavior());
    }

    private void validateWarningBehavior(List<WarningBehavior> warningBehaviorList) {
        // A null list means not supplied and is accepted, but an empty list is rejected.
        if (warningBehaviorList == null) {
            return;
        }

        if (warningBehaviorList.isEmpty()) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_warning_behavior_list_empty);
        }

        // Each warning type may appear at most once; for example, types A, B, A fail on the third
        // entry, and the error names A.
        Set<WarningType> warningTypes = new HashSet<>();
        for (WarningBehavior entry : warningBehaviorList) {
            if (warningTypes.contains(entry.getType())) {
                throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_warning_behavior_multiple_entries, entry.getType());
            }

            warningTypes.add(entry.getType());
        }
    }
}
