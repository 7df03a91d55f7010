/*
 * Validates a new download session: spec must be non-null, and its library item id must be present
 * and carry the com.vmware.content.library.Item type, with presence checked before type.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.content.library.item.DownloadSessionModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Download Session validator.
 */
@Component
public class DownloadSessionModelValidator extends BaseValidator {

   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   public DownloadSessionModelValidator() {
   }

   /**
    * Validate download session model.
    */
   public void validateCreate(DownloadSessionModel spec) {
      // check required
      primitiveTypeValidator.validateRequired(spec.getLibraryItemId(), "libraryItemId");

      // check correct identifier has been assigned
      primitiveTypeValidator.validateID(spec.getLibraryItemId(), "com.vmware.content.library.Item");
   }
}
