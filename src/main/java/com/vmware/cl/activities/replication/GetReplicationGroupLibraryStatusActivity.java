/*
 * Collects the library status of every member in a replication group: the group is checked to
 * exist, its members are loaded from GroupMemberRepository, and GroupMemberLibraryStatusUtil
 * builds one status info per member, in the order the repository returns them.
 */
package com.vmware.cl.activities.replication;

import com.vmware.cl.model.replication.GroupMemberEntity;
import com.vmware.cl.replication.util.GroupMemberLibraryStatusUtil;
import com.vmware.cl.repositories.replication.GroupMemberRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.validators.ReplicationGroupValidator;
import com.vmware.contentinternal.replication.group.library.StatusTypes;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity used to get the status of all replica member libraries for a replication
 * group.
 * Each status is returned in the order it is found in the database
 */

@TransientActivity
public class GetReplicationGroupLibraryStatusActivity extends SimpleActivity<List<StatusTypes.Info>> {

    @Autowired ReplicationGroupValidator groupValidator;
    @Autowired GroupMemberRepository memberRepository;
    @Autowired GroupMemberLibraryStatusUtil memberLibraryStatusUtil;

    /**
     * Set only by the URI constructor; phaseBegin dereferences it, so the no-argument constructor
     * leaves it unusable for phaseBegin.
     */
    URI replicationGroupId;
   public GetReplicationGroupLibraryStatusActivity() {
   }

   public GetReplicationGroupLibraryStatusActivity(URI replicationGroupId) {
      super(ClsIdUtils.generateActivityHandle(), replicationGroupId);
      this.replicationGroupId = replicationGroupId;
   }

   @Override
   public Phase phaseBegin() {
      // Fails for an unknown group before any member lookup; a group with no members yields an
      // empty list, not an error.
      groupValidator.checkGroupExists(replicationGroupId.toString());
      // Get all member entities for the group
      List<GroupMemberEntity> memberEntities = memberRepository.findAllByGroupId(replicationGroupId);

      // Sized to the member count because exactly one status info is added per member.
      List<StatusTypes.Info> libraryInfos = new ArrayList<>(memberEntities.size());
      for (GroupMemberEntity memberEntity : memberEntities) {
         StatusTypes.Info info = memberLibraryStatusUtil.getMemberLibraryStatus(memberEntity);
         libraryInfos.add(info);
      }
      return finish(libraryInfos);
   }
}
