/*
 * Validates replication group create, update and delete requests before they reach storage. Name
 * and description limits come from ReplicationValidatorUtils. Create requires a name, while update
 * checks only the fields it is given. Delete consults ReplicationGroupValidator and
 * GroupMemberRepository and refuses a group that still holds members.
 */
package com.vmware.cl.vapi.replication.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.validators.ReplicationGroupValidator;
import com.vmware.cl.vapi.validators.BaseValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.contentinternal.replication.GroupTypes;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupApiValidator extends BaseValidator {
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;
   @Autowired
   private ReplicationGroupValidator groupValidator;
   @Autowired
   private GroupMemberRepository memberRepository;

   /**
    * Field name reported in the missing-required-field error when a create spec has no name.
    */
   private final String FIELD_NAME = "name";

   /**
    * Check whether the create spec is valid
    */
   public void validateCreateSpec(GroupTypes.CreateSpec createSpec) {
      // check required fields
      primitiveTypeValidator.validateRequired(createSpec.getName(), FIELD_NAME);

      // check length
      ReplicationValidatorUtils.checkName(createSpec.getName());

      primitiveTypeValidator.validate(createSpec.getDescription());
      if (createSpec.getDescription() != null) {
         ReplicationValidatorUtils.checkDescription(createSpec.getDescription());
      }
   }

   /**
    * Every field of an update spec is optional: a null name or description is skipped, so an
    * all-null spec passes.
    */
   public void validateUpdateSpec(GroupTypes.UpdateSpec updateSpec) {
      // check length
      if (updateSpec.getName() != null) {
         ReplicationValidatorUtils.checkName(updateSpec.getName());
      }
      if (updateSpec.getDescription() != null) {
         ReplicationValidatorUtils.checkDescription(updateSpec.getDescription());
      }
   }

   public void validateDelete(String groupId) {
      // The existence check runs first, so an unknown group id fails there instead of yielding
      // zero members and passing the member check.
      groupValidator.checkGroupExists(groupId);

      // no members in it
      if (memberRepository.findAllIdsByGroupId(URI.create(groupId)).size() != 0) {
         throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
               MessageKeys.cannot_delete_group_with_members, groupId);
      }
   }
}
