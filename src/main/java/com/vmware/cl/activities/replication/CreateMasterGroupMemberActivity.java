/*
 * Records a master member of a replication group and then publishes the master library. phaseBegin
 * loads the library named in the spec and copies each of its storage URIs into a new member
 * storage entity. It also builds a status entry in the CREATED state, then saves the member, its
 * storages and its status in one repository call under this activity's entity id.
 * phasePublishLocalLibrary then builds a publish URL from the server's public VCSP URI and the
 * library id, and updates the library's publish and group information. The entity id serves as
 * both the member id and the task result.
 */
package com.vmware.cl.activities.replication;

import com.vmware.cl.config.server.ServerSettings;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.replication.GroupMemberLibraryStatusEntity;
import com.vmware.cl.model.replication.GroupMemberStorageEntity;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.repositories.replication.GroupMemberRepositoryUtil;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.LibraryUtils;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.contentinternal.library.Storage;
import com.vmware.contentinternal.replication.group.MemberTypes;
import com.vmware.contentinternal.replication.group.library.StatusTypes;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CreateMasterGroupMemberActivity extends SimpleTaskActivity<String> {
   public static final CreateMasterGroupMemberActivity PHASES = Phases.of(CreateMasterGroupMemberActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(CreateMasterGroupMemberActivity.class);

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private GroupMemberRepositoryUtil memberRepositoryUtil;

   @Autowired
   private LibraryRepositoryUtil libraryRepositoryUtil;

   @Autowired
   private ServerSettings serverSettings;

   /**
    * Only these three spec values are kept. The two ids are parsed with URI.create in the
    * constructor, so a malformed id string throws IllegalArgumentException at construction rather
    * than inside a phase.
    */
   private URI groupId;
   private URI masterLibraryId;
   private MemberTypes.Type type;

   public CreateMasterGroupMemberActivity() {
   }

   public CreateMasterGroupMemberActivity(MemberTypes.CreateSpec createSpec) {
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId(),
            "com.vmware.content.replication.group.member.master.Create", null);
      this.groupId = URI.create(createSpec.getReplicationGroupId());
      this.masterLibraryId = URI.create(createSpec.getLibraryId());
      this.type = createSpec.getType();
   }

   @Override
   public Phase phaseBegin() {
      logger.debug("Saving master member information");

      // The assert is checked only when the JVM runs with assertions enabled.
      assert MemberTypes.Type.MASTER.equals(type);
      // The returned library entity supplies the storages that are copied into member storage
      // entities below.
      LibraryEntity masterLibEntity = libraryValidator.checkLibraryExists(masterLibraryId);

      // The list is presized to the library's storage count. Each library storage yields exactly
      // one member storage entity with a fresh id, and only its storage URI is carried over.
      List<GroupMemberStorageEntity> storageEntities = new ArrayList<>(masterLibEntity.getStorages().size());
      for (StorageModel storageModel : masterLibEntity.getStorages()) {
         Storage storage = StorageUtil.toStorage(storageModel);
         GroupMemberStorageEntity storageEntity = new GroupMemberStorageEntity();
         storageEntity.setId(ClsIdUtils.generateId());
         storageEntity.setStorageUri(storage.getStorageUri());
         storageEntities.add(storageEntity);
      }
      GroupMemberLibraryStatusEntity memberLibraryStatusEntity = new GroupMemberLibraryStatusEntity();
      memberLibraryStatusEntity.setId(ClsIdUtils.generateActivityHandle());
      // The status is tied to this member through the activity's entity id and to the master
      // library through masterLibraryId, and it starts in CREATED.
      memberLibraryStatusEntity.setMemberId(getEntityIdAsUri());
      memberLibraryStatusEntity.setState(StatusTypes.Info.State.Values.CREATED);
      memberLibraryStatusEntity.setLibraryId(masterLibraryId);
      // The flag true and the master library id with a null endpoint are the master counterparts
      // of the false, null library id and CLS endpoint that the replica activity passes.
      memberRepositoryUtil.saveMemberAndStorageAndStatus(getEntityIdAsUri(), groupId, true, masterLibraryId,
                                                         null /*clsEndpoint*/, storageEntities, memberLibraryStatusEntity);

      return PHASES.phasePublishLocalLibrary();
   }

   public Phase phasePublishLocalLibrary() {
      logger.info("Publishing master library associated with group member {}.", getEntityId());

      // The publish URL is built from the string form of the server's public VCSP URI plus the
      // master library id.
      URI publishUrl = LibraryUtils.getPublishUrl(serverSettings.getVcspPublicUri().toString(), masterLibraryId);
      libraryRepositoryUtil.publishMasterLibraryAndUpdateGroupInfo(masterLibraryId, groupId, publishUrl);

      // the outcome of the whole operation is the id of the master member which is the entity id of the
      // activity.
      return finish(getEntityId());
   }
}
