/*
 * Reports the sync status of libraries in replication groups, and is registered only under the
 * "cls-cloud" profile. Both methods validate the ID and then run a status activity through
 * ContentLibraryActivityTemplate, which gets the AsyncContext. No repository or entity is read in
 * this class. list covers every library of a group, and get covers one member's library.
 */
package com.vmware.cl.vapi.replication;

import com.vmware.cl.activities.replication.GetGroupMemberLibraryStatusActivity;
import com.vmware.cl.activities.replication.GetReplicationGroupLibraryStatusActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.contentinternal.replication.group.library.StatusProvider;
import com.vmware.contentinternal.replication.group.library.StatusTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service("replicationGroupLibraryStatusApiEndpoint")
public class GroupMemberLibraryStatusImpl implements StatusProvider {

	@Autowired
	private PrimitiveTypeValidator primitiveTypeValidator;
	@Autowired
	private ContentLibraryActivityTemplate clActivityTemplate;
	
	
	/**
	 * Get the sync status of libraries belonging to a replication group.
	 * 
	 * @param replicationGroupId	- (identifier (ID) for the replication group)
	 */
	@Override
	public void list(String replicationGroupId, AsyncContext<List<StatusTypes.Info>> asyncContext) {
		
		// The ID is checked for presence and for the group resource type before URI.create, which
		// could not parse a malformed string.
		primitiveTypeValidator.validateRequired(replicationGroupId, "replicationGroupId");
		primitiveTypeValidator.validateID(replicationGroupId, "com.vmware.content.library.replication.Group");

		// The activity receives the group URI and the context, so it builds and sets the list of
		// status infos.
		GetReplicationGroupLibraryStatusActivity activity = new GetReplicationGroupLibraryStatusActivity(URI.create(replicationGroupId));
		
		clActivityTemplate.run(asyncContext, activity);
		
	}



	/**
	 * Get the sync status of a single replication group member's library.
	 * 
	 * @param replicationGroupMemberId	: identifier (ID) of a member of a replication group
	 * 
	 */
	@Override
	public void get(String replicationGroupMemberId, AsyncContext<StatusTypes.Info> asyncContext) {
		
				
		// Unlike list, this ID is validated against the group member resource type, not the group
		// type.
		primitiveTypeValidator.validateRequired(replicationGroupMemberId, "replicationGroupMemberid");
		primitiveTypeValidator.validateID(replicationGroupMemberId, "com.vmware.content.library.replication.group.Member");

		// The activity is given only the member URI; finding the member's library and its status
		// happens inside it.
		GetGroupMemberLibraryStatusActivity activity = new GetGroupMemberLibraryStatusActivity(URI.create(replicationGroupMemberId));
		
		clActivityTemplate.run(asyncContext, activity);
		
	}

	
}
