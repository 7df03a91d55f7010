/*
 * Creates a replication group record. The constructor fixes a generated entity id and keeps the
 * create spec. The single begin phase copies the spec's name and description into a new group
 * entity, saves it through the repository and finishes with that same id as the task result.
 */
package com.vmware.cl.activities.replication;

import com.vmware.cl.model.ReplicationGroupEntity;
import com.vmware.cl.repositories.ReplicationGroupRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.contentinternal.replication.GroupTypes;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vdcs.task.SimpleTaskActivity;

import org.springframework.beans.factory.annotation.Autowired;

@CacheResult
public class CreateGroupActivity extends SimpleTaskActivity<String> {
   @Autowired
   private ReplicationGroupRepository groupRepository;
   private GroupTypes.CreateSpec createSpec;

   public CreateGroupActivity() {
   }

   public CreateGroupActivity(String handle, GroupTypes.CreateSpec createSpec) {
      // The entity id is generated at construction, so the saved group's id and the value returned
      // by finish are the same string.
      super(handle, ClsIdUtils.generateId().toString(), "com.vmware.content.replication.Group.Create", null);
      this.createSpec = createSpec;
   }

   @Override
   public Phase phaseBegin() {
      ReplicationGroupEntity groupEntity = new ReplicationGroupEntity();
      groupEntity.setId(getEntityIdAsUri());
      groupEntity.setName(createSpec.getName());
      groupEntity.setDescription(createSpec.getDescription());
      groupEntity = groupRepository.save(groupEntity);
      return finish(getEntityId());
   }
}
