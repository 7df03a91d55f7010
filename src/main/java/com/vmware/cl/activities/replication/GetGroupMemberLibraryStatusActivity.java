/*
 * Returns the library status of one group member: the member is checked to exist, and its status
 * info is built by GroupMemberLibraryStatusUtil and returned as the activity result.
 */
package com.vmware.cl.activities.replication;

import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.replication.util.GroupMemberLibraryStatusUtil;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.validators.replication.GroupMemberValidator;
import com.vmware.contentinternal.replication.group.library.StatusTypes;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity used to get the library status of a group member
 */

@TransientActivity
public class GetGroupMemberLibraryStatusActivity extends SimpleActivity<StatusTypes.Info> {

   @Autowired GroupMemberValidator memberValidator;
   @Autowired GroupMemberLibraryStatusUtil memberLibraryStatusUtil;

   public GetGroupMemberLibraryStatusActivity() {
   }

   public GetGroupMemberLibraryStatusActivity(URI memberId) {
      // The member ID becomes the entity ID that phaseBegin reads back through getEntityId.
      super(ClsIdUtils.generateActivityHandle(), memberId);
   }

   @Override
   public Phase phaseBegin() {
      // Fails here if the member does not exist, before any status is built.
      GroupMemberEntity memberEntity = memberValidator.checkMemberExists(getEntityId());
      StatusTypes.Info info = memberLibraryStatusUtil.getMemberLibraryStatus(memberEntity);
      return finish(info);
   }
}
