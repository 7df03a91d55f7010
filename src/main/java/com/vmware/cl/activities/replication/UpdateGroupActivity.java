package com.vmware.cl.activities.replication;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.ReplicationGroupEntity;
import com.vmware.cl.repositories.ReplicationGroupRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.contentinternal.replication.GroupTypes;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * UpdateGroupActivity updates a replication group based on the
 * specification provided.
 */
@TransientActivity
public class UpdateGroupActivity extends SimpleTaskActivity<Void> {

   /**
    * Reports a missing group before any field of the update spec is read.
    */
   private static final Logger logger = LoggerFactory.getLogger(UpdateGroupActivity.class);

   @Autowired
   ReplicationGroupRepository groupRepository;

   private URI groupId;
   private GroupTypes.UpdateSpec updateSpec;

   /**
    * Blank Constructor.
    */
   public UpdateGroupActivity() {
   }

   /**
    * Constructs an UpdateGroupActivity instance with the specified
    * replication group ID and update specification.
    *
    * @param replicationGroupId ID of the replication group to be updated
    * @param updateSpec Specification that contains details of the update
    */
   public UpdateGroupActivity(URI replicationGroupId, GroupTypes.UpdateSpec updateSpec) {
      super(ClsIdUtils.generateActivityHandle(),
            replicationGroupId, // setTarget
            "com.vmware.content.replication.Group.Update",
            null);
      this.groupId = replicationGroupId;
      this.updateSpec = updateSpec;
   }

   /**
    * Updates the replication group's name and/or description on
    * successful validation of the group and the requested update.
    *
    * @return Finished activity phase
    */
   public Phase phaseBegin() {
      // A missing group ends the activity with NotFound, so nothing below runs on a null entity.
      ReplicationGroupEntity groupEntity = groupRepository.findOne(groupId);
      if (groupEntity == null) {
         logger.error("Could not find replication group {}.", groupId);
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.replication_group_not_found,
               new Object[] {groupId});
      }
      // A null name or description in the spec means that field stays as it is. Any non-null value
      // is written, including an empty string.
      boolean updateDb = false;

      if (updateSpec.getName() != null) {
         groupEntity.setName(updateSpec.getName());
         updateDb = true;
      }
      if (updateSpec.getDescription() != null) {
         groupEntity.setDescription(updateSpec.getDescription());
         updateDb = true;
      }
      // The entity is saved only when at least one field changed, so a spec with both fields null
      // leaves the stored group untouched.
      if (updateDb) {
         groupRepository.save(groupEntity);
      }
      return finish();
   }
}
