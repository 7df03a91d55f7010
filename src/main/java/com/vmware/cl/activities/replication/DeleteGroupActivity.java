/*
 * Deletes a replication group in two phases: phaseBegin checks that the group exists, then
 * phaseDeleteGroup removes the group record by its URI and finishes the activity.
 */
package com.vmware.cl.activities.replication;

import com.vmware.cl.repositories.ReplicationGroupRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.validators.ReplicationGroupValidator;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This activity deletes the replication group entity from the database after
 * checking that the group exists.
 */
public class DeleteGroupActivity extends SimpleTaskActivity<Void> {

   /**
    * Used to name the next phase to run, as phaseBegin does by returning
    * PHASES.phaseDeleteGroup().
    */
   private static final DeleteGroupActivity PHASES = Phases.of(DeleteGroupActivity.class);

   private static final Logger logger = LoggerFactory.getLogger(DeleteGroupActivity.class);

   @Autowired
   ReplicationGroupRepository groupRepository;

   @Autowired
   ReplicationGroupValidator groupValidator;

   private URI groupId;

   /**
    * Leaves groupId null, and both phases dereference it, so the phases need groupId set through
    * the other constructor.
    */
   public DeleteGroupActivity() {
   }

   public DeleteGroupActivity(URI groupId) {
      // The handle is freshly generated rather than derived from the group ID, and the group URI
      // is the activity's entity ID.
      super(ClsIdUtils.generateActivityHandle(), groupId, "com.vmware.content.replication.Group.Delete", null);
      this.groupId = groupId;
   }

   @Override
   public Phase phaseBegin() {
      groupValidator.checkGroupExists(groupId.toString());
      return PHASES.phaseDeleteGroup();
   }

   public Phase phaseDeleteGroup() {
      logger.debug("Deleting replication group {}.", groupId);
      // Only the group record is removed here; this activity does not touch the group's members or
      // libraries.
      groupRepository.delete(groupId);
      return finish();
   }
}
