/*
 * Checks local library item create and update specs and returns the item name produced by
 * InputValidator.validateName, which callers should use in place of the raw spec name. On create,
 * the library ID and name are required and the library ID must pass the ID check, with
 * "com.vmware.content.Library" named in any error.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.contentinternal.local.library.ItemTypes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocalLibraryItemApiValidator extends BaseValidator {

    @Autowired
    private PrimitiveTypeValidator primitiveTypeValidator;

    @Autowired
    private InputValidator inputValidator;

    public String validateCreateSpec(ItemTypes.CreateSpec spec) {
        primitiveTypeValidator.validateRequired(spec.getLibraryId(), "libraryId");
        primitiveTypeValidator
                .validateID(spec.getLibraryId(), "com.vmware.content.Library");
        primitiveTypeValidator.validateRequired(spec.getName(), "name");
        String itemName = spec.getName();
        itemName = inputValidator.validateName(itemName);
        inputValidator.validateDescription(spec.getDescription());
        return itemName;
    }

    /**
     * The name is not required on update; it goes to validateName even when it is null.
     */
    public String validateUpdateSpec(ItemTypes.UpdateSpec spec) {
        String itemName = spec.getName();
        itemName = inputValidator.validateName(itemName);
        inputValidator.validateDescription(spec.getDescription());
        return itemName;
    }

}
