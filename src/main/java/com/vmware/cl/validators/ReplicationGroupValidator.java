package com.vmware.cl.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.ReplicationGroupEntity;
import com.vmware.cl.repositories.ReplicationGroupRepository;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is used do the common capabilities for replication group validations.
 */
@Component
public class ReplicationGroupValidator {

   @Autowired
   private ReplicationGroupRepository groupRepository;
   @Autowired
   private GroupMemberRepository memberRepository;
   @Autowired
   GeneralValidator generalValidator;

   /**
    * Checks if the replication group with the specified id exists in the database. Throws an exception if it doesn't exist.
    * Validates and converts the passed in String id to a proper URI.
    *
    * @param replicationGroupId
    *    The id of the group to be checked.
    * @return The specified group from the database.
    * @throws NotFound
    *    when the group doesn't exist
    * @throws InvalidArgument
    *    when the replicationGroupId format is invalid
    */
   public ReplicationGroupEntity checkGroupExists(String replicationGroupId) {
      // The format is validated before any lookup, so a malformed id fails as InvalidArgument
      // rather than NotFound.
      URI groupUri = generalValidator.checkId(replicationGroupId,
            MessageKeys.replication_group_not_found);

      ReplicationGroupEntity groupEntity = groupRepository.findOne(groupUri);
      if (groupEntity == null) {
         // The error reports the caller's original string, not the parsed URI.
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.replication_group_not_found,
               replicationGroupId.toString());
      }
      return groupEntity;
   }

   /**
    * Checks that the specified group has no master member. Throws an exception if it does.
    *
    * @param groupId
    *    The id of the group to be checked.
    * @throws InvalidArgument
    *    when the group contains master member
    */
   public void checkGroupHasNoMaster(String groupId) {
      // This id is not run through checkId; URI.create throws IllegalArgumentException on a
      // malformed string.
      URI masterMemberId = memberRepository.findMasterMemberIdByGroupId(URI.create(groupId));
      if (masterMemberId != null) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.master_member_already_exists);
      }
   }
}
