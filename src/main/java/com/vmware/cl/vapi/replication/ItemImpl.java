/*
 * Serves the item API for replicated libraries, and is registered only under the "cls-cloud"
 * profile. create, update, delete and list each run a replication activity through
 * ContentLibraryActivityTemplate, which gets the AsyncContext. get reads the item directly
 * instead. It checks that the item exists and that its library is replicated, then loads and
 * converts the latest data. create and update replace the spec name with the validated value
 * before the spec goes into an activity.
 */
package com.vmware.cl.vapi.replication;

import com.vmware.cl.activities.replication.CreateMasterReplicatedLibraryItemActivity;
import com.vmware.cl.activities.replication.DeleteMasterReplicatedLibraryItemActivity;
import com.vmware.cl.activities.replication.ListReplicatedLibraryItemActivity;
import com.vmware.cl.activities.replication.UpdateMasterReplicatedLibraryItemActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vapi.converters.LibraryItemDataToItemModelConverter;
import com.vmware.cl.vapi.converters.replication.ItemModelToItemInfoConverter;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.cl.vapi.validators.replication.ReplicatedLibraryItemApiValidator;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.replication.group.library.ItemProvider;
import com.vmware.contentinternal.replication.group.library.ItemTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service("replicatedItemApiEndpoint")
public class ItemImpl implements ItemProvider {

	@Autowired
	private PrimitiveTypeValidator primitiveTypeValidator;
	@Autowired
	private ReplicatedLibraryItemApiValidator itemApiValidator;
	@Autowired
	private GeneralValidator generalValidator;
	@Autowired
	private LibraryItemRepositoryUtil itemRepoUtil;
	@Autowired
	private LibraryItemDataToItemModelConverter libraryItemDataToItemModelConverter;
	@Autowired
	private ItemModelToItemInfoConverter itemModelToItemInfoConverter;
	@Autowired
	private LibraryItemValidator itemValidator;
	@Autowired
	private LibraryValidator libraryValidator;
	@Autowired
	private ContentLibraryActivityTemplate clActivityTemplate;
	
	
	@Override
	public void create(String clientToken, ItemTypes.CreateSpec createSpec, AsyncContext<String> asyncContext) {
		primitiveTypeValidator.validateRequired(createSpec, "createSpec");
		
		// The name returned by validateCreateSpec replaces the spec's name, so the activity stores
		// the validated form.
		String trimmedName = itemApiValidator.validateCreateSpec(createSpec);
		createSpec.setName(trimmedName);
		
		// The activity gets the token returned by checkClientToken rather than the raw argument.
		String token = generalValidator.checkClientToken(clientToken);
		
		// The spec is passed unconverted; building the item from it is left to the activity.
		CreateMasterReplicatedLibraryItemActivity activity = new CreateMasterReplicatedLibraryItemActivity(token, createSpec);
		
		clActivityTemplate.run(asyncContext, activity);
	}


	@Override
	public void get(String libraryItemId, AsyncContext<ItemTypes.Info> asyncContext) {
		
		primitiveTypeValidator.validateRequired(libraryItemId, "libraryItemId");
		primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.Library");
		
		// The item must exist and its library must be replicated before any data is loaded, so
		// items in other library kinds are kept out of this API.
		LibraryItemModel itemModel = itemValidator.checkLibraryItemExists(libraryItemId);
		libraryValidator.checkLibraryIsReplicated(itemModel.getLibraryId());
		
		
		// Latest data can still be null after the existence check, and that case is reported as
		// NotFound with the item ID.
		LibraryItemData itemData = itemRepoUtil.getLatestData(URI.create(libraryItemId));
		if (itemData == null) {
			throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found, new Object[]{libraryItemId});
		}
		// Same first conversion step as the local item API, followed by a converter that builds
		// this API's replication Info type.
		ItemModel model = libraryItemDataToItemModelConverter.convert(itemData);
		ItemTypes.Info info = itemModelToItemInfoConverter.convert(model);
		
		asyncContext.setResult(info);
		
		
	}


	@Override
	public void list(String libraryId, AsyncContext<List<String>> asyncContext) {
		
		primitiveTypeValidator.validateRequired(libraryId, "libraryId");
		primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
		
		// Listing runs as an activity with the library URI, so the item IDs are produced and set
		// there; no existence check happens in this method.
		ListReplicatedLibraryItemActivity activity = new ListReplicatedLibraryItemActivity(URI.create(libraryId));
		clActivityTemplate.run(asyncContext, activity);
		
	}


	@Override
	public void update(String libraryItemId, ItemTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext) {
		
		primitiveTypeValidator.validateRequired(libraryItemId, "libraryItemId");
		primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.Library");
		
		// The validated name replaces the spec's name before the spec reaches the activity.
		String trimmedName = itemApiValidator.validateUpdateSpec(updateSpec);
		updateSpec.setName(trimmedName);
		
		// The activity receives the item URI and the spec as given; no existence lookup happens in
		// this method.
		UpdateMasterReplicatedLibraryItemActivity activity = new UpdateMasterReplicatedLibraryItemActivity(URI.create(libraryItemId), updateSpec);
		clActivityTemplate.run(asyncContext, activity);
		
	}


	@Override
	public void delete(String libraryItemId, AsyncContext<Void> asyncContext) {
		
		primitiveTypeValidator.validateRequired(libraryItemId, "libraryItemId");
		primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.Library");
		
		// Only the ID is validated here; every further check before deletion is left to the
		// activity.
		DeleteMasterReplicatedLibraryItemActivity activity = new DeleteMasterReplicatedLibraryItemActivity(URI.create(libraryItemId));
		clActivityTemplate.run(asyncContext, activity);
	}

	
	
	
}
