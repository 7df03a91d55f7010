/*
 * Serves the item API for local libraries. Each write validates its input, confirms that the
 * target library exists and is local, and then wraps the change in an activity.
 * ContentLibraryActivityTemplate runs that activity together with the AsyncContext, so writes
 * never set a result here. Reads use no activities: get loads an item's latest stored data and
 * converts it in two steps (data to ItemModel to Info), and list returns the item IDs of one
 * library. Cheap argument checks always run before repository lookups, and spec names are replaced
 * by their validated form before conversion.
 */
package com.vmware.cl.vapi.local.item;

import com.vmware.cl.activities.CreateLibraryItemActivity;
import com.vmware.cl.activities.DeleteLibraryItemActivity;
import com.vmware.cl.activities.UpdateLibraryItemActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vapi.converters.ItemModelToItemTypesInfoConverter;
import com.vmware.cl.vapi.converters.LibraryItemDataToItemModelConverter;
import com.vmware.cl.vapi.converters.local.item.CreateSpecToItemModelConverter;
import com.vmware.cl.vapi.converters.local.item.UpdateSpecToItemModelConverter;
import com.vmware.cl.vapi.validators.LocalLibraryItemApiValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.library.item.Info;
import com.vmware.contentinternal.local.library.ItemProvider;
import com.vmware.contentinternal.local.library.ItemTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("contentLocalLibraryItemApiEndpoint")
public class ItemImpl implements ItemProvider {
	
	

	@Autowired
	private PrimitiveTypeValidator primitiveTypeValidator;
	@Autowired
	private GeneralValidator generalValidator;
	@Autowired
	private LibraryValidator libraryValidator;
	@Autowired
	private LibraryItemValidator libraryItemValidator;
	@Autowired
	private LocalLibraryItemApiValidator localLibraryItemApiValidator;
	@Autowired
	private LibraryItemDataToItemModelConverter libraryItemDataToItemModelConverter;
	@Autowired
	private ItemModelToItemTypesInfoConverter itemModelToItemTypesInfoConverter;
	@Autowired
	private CreateSpecToItemModelConverter createSpecConverter;
	@Autowired
	private UpdateSpecToItemModelConverter updateSpecConverter;
	@Autowired
	private LibraryItemRepository itemRepo;
	@Autowired
	private LibraryItemRepositoryUtil itemRepoUtil;
	@Autowired
	private ContentLibraryActivityTemplate clActivityTemplate;
	
	
	@Override
	public void create(String clientToken, ItemTypes.CreateSpec createSpec, AsyncContext<String> asyncContext) {
		primitiveTypeValidator.validateRequired(createSpec, "createSpec");
		
		// The name returned by validateCreateSpec is written back into the spec, so the converter
		// and the activity store the validated name rather than the raw input.
		String trimmedName = localLibraryItemApiValidator.validateCreateSpec(createSpec);
		createSpec.setName(trimmedName);
		
		// The activity receives the token returned by checkClientToken, not the raw clientToken
		// argument.
		String token = generalValidator.checkClientToken(clientToken);
		
		// The library ID comes from the spec itself. Existence is checked first because the local
		// check needs the loaded entity.
		LibraryEntity library = libraryValidator.checkLibraryExists(createSpec.getLibraryId());
		libraryValidator.checkLibraryIsLocal(library);
		
		// Conversion happens only after every check has passed. The template runs the activity
		// with the context, so the new item's ID is set there rather than in this method.
		ItemModel itemModel = createSpecConverter.convert(createSpec);
		CreateLibraryItemActivity activity = new CreateLibraryItemActivity(token, itemModel);
		clActivityTemplate.run(asyncContext, activity);
	}


	@Override
	public void get(String libraryItemId, AsyncContext<Info> asyncContext) {
		// A missing ID becomes NotFound, the same as an unknown item, so callers get one error
		// kind for both cases.
		primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class, MessageKeys.validate_missing_required_field, "libraryItemId");
		primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
		// getLatestData can return null, and that case is turned into NotFound with the item ID as
		// the message argument. URI.create runs only after validateID has accepted the string.
		LibraryItemData itemData = itemRepoUtil.getLatestData(URI.create(libraryItemId));
		if (itemData == null) {
			throw VapiErrorBuilder.build(NotFound.class, MessageKeys.library_item_not_found, new Object[]{libraryItemId});
		}
		// Two-step conversion: the stored data becomes the shared ItemModel, and this API's Info
		// type is built from that model.
		ItemModel itemModel = libraryItemDataToItemModelConverter.convert(itemData);
		Info itemInfo = itemModelToItemTypesInfoConverter.convert(itemModel);
		asyncContext.setResult(itemInfo);
	}


	@Override
	public void list(String libraryId, AsyncContext<List<String>> asyncContext) {
		primitiveTypeValidator.validateRequired(libraryId, NotFound.class, MessageKeys.validate_missing_required_field, "libraryId");
		primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
		// The library must exist, so an unknown library ID gives an error rather than an empty
		// list.
		libraryValidator.checkLibraryExists(libraryId);
		// Repository IDs are URIs, and each is turned into a string; the new list is empty when
		// the library has no items.
		List<URI> libraryItemIds = itemRepo.findAllIdsByLibraryId(URI.create(libraryId));
		List<String> libraryItems = new ArrayList<String>(libraryItemIds.size());
		for(URI id : libraryItemIds) {
			libraryItems.add(id.toString());
		}
		asyncContext.setResult(libraryItems);
	}


	@Override
	public void update(String libraryItemId, ItemTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext) {
		// Both ID checks run before the spec null check, so a bad ID is reported ahead of a
		// missing spec.
		primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class, MessageKeys.validate_missing_required_field, "libraryItemId");
		primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
		primitiveTypeValidator.validateRequired(updateSpec, "updateSpec");
		
		String trimmedName = localLibraryItemApiValidator.validateUpdateSpec(updateSpec);
		updateSpec.setName(trimmedName);
		
		// The item is loaded to find the library that owns it, and that library must exist and be
		// local before anything is changed.
		LibraryItemModel itemModel = libraryItemValidator.checkLibraryItemExists(libraryItemId);
		LibraryEntity libraryModel = libraryValidator.checkLibraryExists(itemModel.getLibraryId());
		libraryValidator.checkLibraryIsLocal(libraryModel);
		// The activity is keyed by the ID held in the loaded model, and it gets the converted
		// update spec.
		UpdateLibraryItemActivity updateLibItemActivity = new UpdateLibraryItemActivity(itemModel.getId(), updateSpecConverter.convert(updateSpec));
		clActivityTemplate.run(asyncContext, updateLibItemActivity);
	}


	@Override
	public void delete(String libraryItemId, AsyncContext<Void> asyncContext) {
		primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class, MessageKeys.validate_missing_required_field, "libraryItemId");
		primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
		
		// Delete applies the same exists-and-local check as update; the activity is then built
		// from the argument string as a URI.
		LibraryItemModel itemModel = libraryItemValidator.checkLibraryItemExists(libraryItemId);
		LibraryEntity libraryModel = libraryValidator.checkLibraryExists(itemModel.getLibraryId());
		libraryValidator.checkLibraryIsLocal(libraryModel);
		DeleteLibraryItemActivity itemDeleteActivity = new DeleteLibraryItemActivity(URI.create(libraryItemId));
		clActivityTemplate.run(asyncContext, itemDeleteActivity);
	}
	
	
}
