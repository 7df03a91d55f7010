/*
 * Validates requests that create or delete replication group members, and throws vAPI errors built
 * by VapiErrorBuilder when a rule fails. Creation first checks the group ID and that the group
 * exists, then branches on the member type. A master must be an existing local library outside any
 * group, and it must join a group that has no master. A replica needs a CLS endpoint and exactly
 * one storage location whose URI StorageValidator accepts. Deletion looks the member up and, for a
 * master, uses the member repository to require that it is the only member left.
 */
package com.vmware.cl.vapi.validators.replication;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.validators.ReplicationGroupValidator;
import com.vmware.cl.validators.replication.GroupMemberValidator;
import com.vmware.cl.vapi.validators.BaseValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.contentinternal.library.Storage;
import com.vmware.contentinternal.replication.group.MemberTypes;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.InvalidElementType;
import com.vmware.vapi.std.errors.NotAllowedInCurrentState;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupMemberApiValidator extends BaseValidator {
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private ReplicationGroupValidator groupValidator;

   @Autowired
   private GroupMemberValidator memberValidator;

   @Autowired
   private StorageValidator storageValidator;

   @Autowired
   private GroupMemberRepository memberRepository;

   public GroupMemberApiValidator() {
   }

   /**
    * Field names passed to validateRequired so that its errors name the offending field.
    */
   private final String CLS_ENDPOINT = "clsEndpoint";

   private final String REPLICATION_GROUP_ID = "replicationGroupId";

   public void validateCreateSpec(MemberTypes.CreateSpec createSpec)  {
      primitiveTypeValidator.validateRequired(createSpec.getReplicationGroupId(), REPLICATION_GROUP_ID);
      primitiveTypeValidator.validateID(createSpec.getReplicationGroupId(),
              "com.vmware.content.library.replication.Group");
      groupValidator.checkGroupExists(createSpec.getReplicationGroupId());

      // Any type other than MASTER, null included, takes the replica path.
      if (MemberTypes.Type.MASTER.equals(createSpec.getType())) {
         validateMasterCreation(createSpec);
      } else {
         validateReplicaCreation(createSpec);
      }
   }

   private void validateMasterCreation(MemberTypes.CreateSpec createSpec) {
      // checkLibraryExists returns the entity that the type and group checks below inspect.
      LibraryEntity masterLib = libraryValidator.checkLibraryExists(createSpec.getLibraryId());
      if (!masterLib.getType().equals(LibraryTypeEnum.LOCAL) || masterLib.getReplicationGroupId() != null) {
         throw VapiErrorBuilder.build(InvalidElementType.class,
                 MessageKeys.invalid_master_library_type_for_replication_group, new Object[0]);
      }

      // The group check runs only after the library passes, so a bad library is reported ahead of
      // a group that already has a master.
      groupValidator.checkGroupHasNoMaster(createSpec.getReplicationGroupId());
   }

   private void validateReplicaCreation(MemberTypes.CreateSpec createSpec) {
      primitiveTypeValidator.validateRequired(createSpec.getClsEndpoint(), CLS_ENDPOINT);

      List<Storage> storageLocations = createSpec.getStorageLocations();

      // An empty or missing list and a list of two or more give different errors; only a
      // single-element list reaches the loop, which therefore runs exactly once.
      if (storageLocations == null || storageLocations.isEmpty()) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.storage_location_required,
                 new Object[]{createSpec.getClsEndpoint()});
      } else if (storageLocations.size() > 1)  {
         throw VapiErrorBuilder.build(InvalidArgument.class,
                 MessageKeys.multiple_storage_backings_unsupported, new Object[0]);
      } else {
         for (Storage storage : storageLocations) {
            if (storage == null) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                       MessageKeys.storage_location_required, new Object[]{createSpec.getClsEndpoint()});
            }
            if (storage.getStorageUri() == null) {
               throw VapiErrorBuilder.build(InvalidArgument.class,
                       MessageKeys.storage_uri_not_specified, new Object[0]);
            }

            // The URI is known to be non-null here, which StorageValidator.validateCreate relies
            // on when it calls toString.
            storageValidator.validateCreate(storage);
         }
      }
   }

   public GroupMemberEntity validateDelete(String memberId) {
      GroupMemberEntity memberEntity = memberValidator.checkMemberExists(memberId);
      if (memberEntity.isMaster()) {
         // For example, a group that holds this master and one replica yields two members, and the
         // delete is refused.
         List<GroupMemberEntity> members =  memberRepository.findAllByGroupId(memberEntity.getGroupId());

         // A master may only be removed once it is the last member left in its group
         if (members.size() != 1 || !members.get(0).getId().equals(memberEntity.getId())) {
            throw VapiErrorBuilder.build(NotAllowedInCurrentState.class,
                    MessageKeys.cannot_delete_master_before_deleting_replicas,
                    new Object[]{memberEntity.getId(), memberEntity.getGroupId()});
         }
      }
      // The looked-up entity is returned so the caller can act on it.
      return memberEntity;
   }
}
