/*
 * Validates library item models for create, update and copy, and writes the trimmed name back into
 * the model so later code sees the cleaned value. Create and copy require a name, while update
 * accepts a null one. Update and copy also check the version string.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.content.library.ItemModel;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LibraryItemModelValidator extends BaseValidator {
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private InputValidator inputValidator;

   public void validateCreate(ItemModel itemModel) {
      if (itemModel == null) {
         return;
      }

      primitiveTypeValidator.validateRequired(itemModel.getName(), "name");

      String trimmedName = inputValidator.validateName(itemModel.getName());
      // Validation changes the caller's model in place: its name becomes the trimmed form returned
      // by validateName.
      itemModel.setName(trimmedName);

      inputValidator.validateDescription(itemModel.getDescription());
   }

   public void validateUpdate(ItemModel itemModel) {
      if (itemModel == null) {
         return;
      }

      validateVersionInRange(itemModel.getVersion(), 0L, Long.MAX_VALUE);

      String trimmedName = inputValidator.validateName(itemModel.getName());
      // For updates, a null name passes through validateName as null and is set back unchanged.
      itemModel.setName(trimmedName);

      inputValidator.validateDescription(itemModel.getDescription());
   }

   public void validateCopy(ItemModel itemModel) {
      if (itemModel == null) {
         return;
      }

      primitiveTypeValidator.validateRequired(itemModel.getName(), "name");
      validateVersionInRange(itemModel.getVersion(), 0L, Long.MAX_VALUE);

      String trimmedName = inputValidator.validateName(itemModel.getName());
      itemModel.setName(trimmedName);

      inputValidator.validateDescription(itemModel.getDescription());
   }

   private void validateVersionInRange(String inputVersion, Long minimal, Long maximum) {

      // A null or empty version means none was given, so no check is made.
      if (StringUtils.isEmpty(inputVersion)) {
         return;
      }

      Long version = null;

      try {
         // Text that is not a decimal long, such as "1.0" or a value above Long.MAX_VALUE, fails
         // parsing and is reported as invalid_version; "-1" parses and is left to the range check
         // against the minimum of 0.
         version = Long.parseLong(inputVersion);
      } catch (NumberFormatException e) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_version, inputVersion);
      }

      primitiveTypeValidator.validateLongInRange(version, minimal, maximum,
            InvalidArgument.class, MessageKeys.validate_number_invalid_range, inputVersion, minimal, maximum);
   }
}
