/*
 * Serves the replication group API and is registered only when the "cls-cloud" Spring profile is
 * active. create, update and delete validate through GroupApiValidator and then run an activity
 * through ContentLibraryActivityTemplate, which completes the AsyncContext. get and list read from
 * ReplicationGroupValidator and the repository and set their results directly. checkGroupExists
 * both confirms that a group exists and returns its entity, which get converts and update takes
 * its ID from.
 */
package com.vmware.cl.vapi.replication;

import com.vmware.cl.activities.replication.CreateGroupActivity;
import com.vmware.cl.activities.replication.DeleteGroupActivity;
import com.vmware.cl.activities.replication.UpdateGroupActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.model.ReplicationGroupEntity;
import com.vmware.cl.repositories.ReplicationGroupRepository;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.ReplicationGroupValidator;
import com.vmware.cl.vapi.converters.ReplicationGroupEntityToGroupInfoConverter;
import com.vmware.cl.vapi.replication.validators.GroupApiValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.contentinternal.replication.GroupProvider;
import com.vmware.contentinternal.replication.GroupTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service("replicationGroupApiEndpoint")
public class GroupImpl implements GroupProvider {

	@Autowired
	private GeneralValidator generalValidator;
	@Autowired
	private GroupApiValidator groupApiValidator;
	@Autowired
	private ContentLibraryActivityTemplate clActivityTemplate;
	@Autowired
	private ReplicationGroupEntityToGroupInfoConverter groupEntityConverter;
	@Autowired
	private ReplicationGroupValidator groupValidator;
	@Autowired
	private PrimitiveTypeValidator primitiveTypeValidator; 
	@Autowired
	private ReplicationGroupRepository groupRepository;
	
	
	@Override
	public void create(String clientToken, GroupTypes.CreateSpec createSpec, AsyncContext<String> asyncContext) {
		
		// Presence is checked before content, so validateCreateSpec never sees a null spec.
		groupApiValidator.validateRequired(createSpec, "createSpec");
		
		groupApiValidator.validateCreateSpec(createSpec);
		
		// The activity gets the token returned by checkClientToken rather than the raw argument.
		String token = generalValidator.checkClientToken(clientToken);
		
		// The create spec goes to the activity as it is, with no conversion into a model type.
		CreateGroupActivity activity = new CreateGroupActivity(token,
																createSpec);
		
		clActivityTemplate.run(asyncContext, activity);
	}
	

	@Override
	public void get(String replicationGroupId, AsyncContext<GroupTypes.Info> asyncContext) {
		groupApiValidator.validateRequired(replicationGroupId, "replicationGroupId");
		// The ID must match the replication group resource type before the lookup.
		primitiveTypeValidator.validateID(replicationGroupId, "com.vmware.content.library.replication.Group");
	
		// The returned entity feeds the converter directly, so no second lookup is needed.
		ReplicationGroupEntity groupEntity = groupValidator.checkGroupExists(replicationGroupId);
		
		asyncContext.setResult(groupEntityConverter.convert(groupEntity));
	}


	@Override
	public void list(AsyncContext<List<String>> asyncContext) {
		// All groups are listed with no filter; each URI becomes a string in a list sized to the
		// ID count.
		List<URI> ids = groupRepository.findAllIds();
		List<String> idStrings = new ArrayList<String>(ids.size());
		for(URI id : ids) {
			idStrings.add(id.toString());
		}
		asyncContext.setResult(idStrings);
	}


	@Override
	public void update(String replicationGroupId, GroupTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext) {
		groupApiValidator.validateRequired(replicationGroupId, "replicationGroupId");
		primitiveTypeValidator.validateID(replicationGroupId, "com.vmware.content.library.replication.Group");
		
		// Order: ID presence and format, then spec presence and content, then the existence
		// lookup, so cheaper checks fail first.
		groupApiValidator.validateRequired(updateSpec, "udpateSpec");
		groupApiValidator.validateUpdateSpec(updateSpec);
		
		ReplicationGroupEntity group = groupValidator.checkGroupExists(replicationGroupId);
		
		// The activity is keyed by the loaded entity's ID, not by the argument string.
		UpdateGroupActivity updateGroupActivity = new UpdateGroupActivity(group.getId(), updateSpec);
		
		clActivityTemplate.run(asyncContext, updateGroupActivity);
		
	}


	@Override
	public void delete(String replicationGroupId, AsyncContext<Void> asyncContext) {
		groupApiValidator.validateRequired(replicationGroupId, "replicationGroupId");
		primitiveTypeValidator.validateID(replicationGroupId, "com.vmware.content.library.replication.Group");
		
		// Delete-specific checks run in validateDelete. There is no separate existence lookup
		// here, so every check beyond the ID format rests on that call.
		groupApiValidator.validateDelete(replicationGroupId);
		
		// URI.create is reached only after the ID has passed validation.
		DeleteGroupActivity deleteGroupActivity = new DeleteGroupActivity(URI.create(replicationGroupId));
		
		clActivityTemplate.run(asyncContext, deleteGroupActivity);
		
	}

}
