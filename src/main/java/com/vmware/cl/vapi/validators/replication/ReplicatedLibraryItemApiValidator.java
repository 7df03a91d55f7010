/*
 * Validates create and update specs for replicated library items and returns the name as produced
 * by InputValidator.validateName.
 */
package com.vmware.cl.vapi.validators.replication;

import com.vmware.cl.vapi.validators.InputValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.contentinternal.replication.group.library.ItemTypes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReplicatedLibraryItemApiValidator {
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private InputValidator inputValidator;

   public ReplicatedLibraryItemApiValidator() {
   }


   /**
    * The library ID and the name must be present, and the ID must be of the content library type,
    * before the name and description rules are applied.
    */
   public String validateCreateSpec(ItemTypes.CreateSpec createSpec) {
      primitiveTypeValidator.validateRequired(createSpec.getLibraryId(), "libraryId");
      primitiveTypeValidator.validateID(createSpec.getLibraryId(), "com.vmware.content.Library");
      primitiveTypeValidator.validateRequired(createSpec.getName(), "name");
      String trimmedName = inputValidator.validateName(createSpec.getName());

      inputValidator.validateDescription(createSpec.getDescription());
      return trimmedName;
   }


   /**
    * Unlike creation, nothing is marked required here; the name and description go straight to
    * InputValidator.
    */
   public String validateUpdateSpec(ItemTypes.UpdateSpec updateSpec) {
      String trimmedName = inputValidator.validateName(updateSpec.getName());
      inputValidator.validateDescription(updateSpec.getDescription());
      return trimmedName;
   }

}
