package com.vmware.cl.vapi;

import com.vmware.cl.activities.CopyLibraryItemActivity;
import com.vmware.cl.activities.CreateLibraryItemActivity;
import com.vmware.cl.activities.DeleteLibraryItemActivity;
import com.vmware.cl.activities.FindLibraryItemActivity;
import com.vmware.cl.activities.UpdateLibraryItemActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.ContentLibraryObjectRefPaginator;
import com.vmware.cl.ispublishing.InvSvcTypeHandlerRegistry;
import com.vmware.cl.ispublishing.VersionedStructure;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.strategies.FindByIdQueryStrategy;
import com.vmware.cl.subscriptions.activities.PublishLibraryItemActivity;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterJsonMapper;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.ItemTypeValidator;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.validators.SubscriptionValidator;
import com.vmware.cl.vapi.converters.LibraryItemDataToItemModelConverter;
import com.vmware.cl.vapi.validators.FeatureStateValidator;
import com.vmware.cl.vapi.validators.LibraryItemModelValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.ItemPathProvider;
import com.vmware.content.library.ItemProvider;
import com.vmware.content.library.ItemTypes;
import com.vmware.content.type.ovf.OvfTemplate;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implements the com.vmware.content.library.Item interface
 */
@Service("libraryItemApiEndpoint")
public class LibraryItemImpl implements
      ItemProvider,
      ItemPathProvider,
      InvSvcTypeHandlerRegistry.InvSvcTypeHandler {

   /**
    * Collaborators are injected by Spring. The endpoints below validate input, then hand the work
    * to activities run through clActivityTemplate.
    */
   @Autowired
   private LibraryValidator libraryValidator;
   @Autowired
   private LibraryItemValidator libraryItemValidator;
   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;
   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;
   @Autowired
   private LibraryItemRepository itemRepo;
   @Autowired
   private LibraryItemDataToItemModelConverter libraryItemDataToItemModelConverter;
   @Autowired
   private TypeAdapterManager typeAdapterManager;
   @Autowired
   private TypeAdapterJsonMapper typeAdapterJsonMapper;
   @Autowired
   private GeneralValidator generalValidator;
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;
   @Autowired
   private LibraryItemModelValidator libraryItemModelValidator;
   @Autowired
   private ItemTypeValidator itemTypeValidator;
   @Autowired
   private FeatureStateValidator featureStateValidator;
   @Autowired
   private SubscriptionValidator subscriptionValidator;

   /**
    * Copy requires that the source item exists and its type allows copying, and that the
    * destination library exists and is not subscribed. Every check runs before the activity is
    * built, so a failing one throws before anything is started.
    */
   @Override
   public void copy(String clientToken, String sourceLibraryItemId,
         ItemModel destinationCreateSpec, AsyncContext<String> asyncContext) {

      // Step 1. Validations

      // Validate source item arg
      primitiveTypeValidator.validateRequired(sourceLibraryItemId, NotFound.class,
            MessageKeys.validate_missing_required_field, "sourceLibraryItemId");
      primitiveTypeValidator.validateID(sourceLibraryItemId, "com.vmware.content.library.Item");
      // The stored item returned here, not the raw argument string, supplies the source ID handed
      // to the activity.
      LibraryItemModel libraryItem = libraryItemValidator.checkLibraryItemExists(
            URI.create(sourceLibraryItemId));

      // Validate destination item arg
      libraryItemModelValidator.validateRequired(destinationCreateSpec, "destinationCreateSpec");
      libraryItemModelValidator.validateCopy(destinationCreateSpec);

      // Validate source library item type supports copying
      itemTypeValidator.checkItemCopyIsSupported(libraryItem);

      // Validate that destination library exists
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(destinationCreateSpec.getLibraryId());

      // Validate library is local (is not subscribed)
      libraryValidator.checkLibraryIsNotSubscribed(libraryModel);

      // Validate client token
      String token = generalValidator.checkClientToken(clientToken);

      // Step 2. Set new ID for destination item creation spec
      destinationCreateSpec.setId(ClsIdUtils.generateId().toString());

      // Step 3. Start new activity
      CopyLibraryItemActivity copyLibItemActivity =
            new CopyLibraryItemActivity(
                  token,
                  libraryItem.getId(),
                  destinationCreateSpec);

      // By now the spec carries a freshly generated ID that replaces whatever the caller set. The
      // activity gets the checked token and the stored source ID.
      clActivityTemplate.run(asyncContext, copyLibItemActivity);
   }

   @Override
   public void create(String clientToken, ItemModel createSpec, AsyncContext<String> asyncContext) {

      // Step 1. Validations

      // Validate item create spec
      libraryItemModelValidator.validateRequired(createSpec, "createSpec");
      libraryItemModelValidator.validateCreate(createSpec);

      // Validate client token
      String token = generalValidator.checkClientToken(clientToken);

      // Validate associated library exists and is not subscribed
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(createSpec.getLibraryId());
      // Creating into a subscribed library is rejected. The type check below then needs the
      // library entity fetched just above.
      libraryValidator.checkLibraryIsNotSubscribed(libraryModel);

      // Validate create is supported for given item type and in given library
      itemTypeValidator.checkItemCreateIsSupportedInLibrary(createSpec.getType(), libraryModel);

      // Step 2. Start new activity
      CreateLibraryItemActivity activity = new CreateLibraryItemActivity(token, createSpec);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void delete(String libraryItemId, AsyncContext<Void> asyncContext) {

      // Step 1. Validations
      primitiveTypeValidator.validateRequired(
            libraryItemId,
            NotFound.class,
            MessageKeys.validate_missing_required_field,
            "libraryItemId");

      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");

      // Check item exists
      LibraryItemModel libraryItemModel = libraryItemValidator.checkLibraryItemExists(
            URI.create(libraryItemId));

      // Check associated library exists and is not subscribed
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(libraryItemModel.getLibraryId());
      // The library comes from the stored item, not from input, so this check covers the library
      // that actually owns the item.
      libraryValidator.checkLibraryIsNotSubscribed(libraryModel);

      // Step 2. Start new activity
      DeleteLibraryItemActivity itemDeleteActivity = new DeleteLibraryItemActivity(libraryItemModel.getId());
      clActivityTemplate.run(asyncContext, itemDeleteActivity);
   }

   @Override
   public void get(String libraryItemId, AsyncContext<ItemModel> asyncContext) {

      primitiveTypeValidator.validateRequired(
            libraryItemId,
            NotFound.class,
            MessageKeys.validate_missing_required_field,
            "libraryItemId");

      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      // getLatestData returns null for an unknown ID, and that case becomes NotFound with the raw
      // ID in the message.
      LibraryItemData itemData = itemRepoUtil.getLatestData(URI.create(libraryItemId));

      if (itemData == null) {
         throw VapiErrorBuilder.build(
               NotFound.class,
               MessageKeys.library_item_not_found,
               libraryItemId);
      }

      // Use latest version
      ItemModel model = libraryItemDataToItemModelConverter.convert(itemData);
      // Get caching information from the latest version
      model.setCached(itemRepoUtil.isItemCachedForVersion(itemData.getVersionModel().getId()));
      // The cached flag is read for the latest version only, the same version the model was
      // converted from.
      asyncContext.setResult(model);
   }

   /**
    * Returns the library item whose ID is found in the given datastore path.
    * Fails with InvalidArgument if no item ID can be extracted from the path.
    */
   @Override
   public void getByDatastorePath(String datastorePath, AsyncContext<ItemModel> asyncContext) {

      // Null here means the path did not end in three components that each hold a UUID.
      String libraryItemId = LibraryItemImpl.extractItemId(datastorePath);

      if (libraryItemId != null) {
         get(libraryItemId, asyncContext);
         // get has already set the result on the context. Returning here keeps the InvalidArgument
         // below from also being thrown.
         return;
      }

      throw VapiErrorBuilder.build(
            InvalidArgument.class,
            MessageKeys.validate_general_invalid_parameter,
            datastorePath);
   }

   /**
    * Identifies a pattern consisting of 5 groups separated by dashes. Each group is a hex
    * sequence of 8, 4, 4, 4, and 12 characters respectively.
    *
    * Matches:
    * - 38059136-45ae-481d-8e23-3b3011a94c71
    * - a5585f32-ab20-448e-8d5a-35f9002f17c1
    *
    * Does Not Match:
    * - 38059136-45ae
    * - 38059136-45ae-481d-8e
    * - 38059136-45ae-481d-8e-35f9002f
    * - ijklmnop-qrst-uvwx-yz
    * - 123456789
    */
   private static final Pattern MATCH_UUID_IN_DATASTORE_PATH = Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");

   /**
    * If each of the last 3 components of the given path contains a UUID then the UUID of the
    * middle component is the ID of the library item.
    *
    * For example given the following path
    * <branch>/<parentUUID>/<itemId>/<subitemUUID>
    * id would correspond to <itemId>
    */
   protected static String extractItemId(String datastorePath) {

      // Stays null for a null path, a path with fewer than three parts, or when any of the last
      // three parts lacks a UUID.
      String libraryItemId = null;

      if (datastorePath != null) {

         // Split the path by the seperator character /
         String[] splitPath = datastorePath.split("/");

         // Do not iterate over datastore paths that are shorter
         // than 3 compontents
         if (splitPath.length < 3) {
            // String.split drops trailing empty strings but keeps a leading one. So "/a/b" gives
            // ("", "a", "b") and passes this check, while "a/b" does not.
            return libraryItemId;
         }

         // Add UUIDs to the list in reverse order
         List<String> matches = new ArrayList<String>();
         // Walks the last three components from the end, so matches holds subitem, item, parent in
         // that order. For p/A/B/C the list is [C, B, A] and index 1 is B.
         for (int i = splitPath.length - 1; i >= splitPath.length - 3; i--) {

            // find() looks for a UUID anywhere inside the component, so a name with a UUID
            // embedded in other text also counts. Hex digits match in either case.
            Matcher matcher = MATCH_UUID_IN_DATASTORE_PATH.matcher(splitPath[i]);
            if (matcher.find()) {
               matches.add(matcher.group(0));
            }
         }

         // If all 3 components contain a UUID the middle one is the Item ID
         if (matches.size() == 3) {
            // Only the matched UUID text is returned, not the whole component.
            libraryItemId = matches.get(1);
         }
      }

      return libraryItemId;
   }

   @Override
   public void list(String libraryId, AsyncContext<List<String>> asyncContext) {

      // Validate arguments
      primitiveTypeValidator.validateRequired(
            libraryId,
            NotFound.class,
            MessageKeys.validate_missing_required_field,
            "libraryId");

      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
      // Checking existence first makes an unknown library fail with NotFound instead of returning
      // an empty list.
      libraryValidator.checkLibraryExists(libraryId);

      // Find the ids of the library items
      List<URI> libraryItemIds = itemRepo.findAllIdsByLibraryId(URI.create(libraryId));
      List<String> libraryItems = new ArrayList<String>(libraryItemIds.size());

      // Create a list of URI to String
      for (URI id : libraryItemIds) {
         libraryItems.add(id.toString());
      }

      // Return the result
      asyncContext.setResult(libraryItems);
   }

   @Override
   public void update(String libraryItemId, ItemModel updateSpec, AsyncContext<Void> asyncContext) {

      // Step 1. Validations

      // Validate args
      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
            MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");
      libraryItemModelValidator.validateRequired(updateSpec, "updateSpec");
      // The spec is validated on its own before the item is looked up, so a malformed spec fails
      // even for a missing item.
      libraryItemModelValidator.validateUpdate(updateSpec);

      // Check for ID presence
      LibraryItemModel libraryItemModel = libraryItemValidator.checkLibraryItemExists(
            URI.create(libraryItemId));

      // Check associated library exists and is not subscribed
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(libraryItemModel.getLibraryId());
      libraryValidator.checkLibraryIsNotSubscribed(libraryModel);

      // Check update is supported
      itemTypeValidator.checkUpdateIsSupported(libraryItemModel, updateSpec);

      // Step 2. Start new activity
      UpdateLibraryItemActivity updateLibItemActivity = new UpdateLibraryItemActivity(
            libraryItemModel.getId(),
            updateSpec);

      clActivityTemplate.run(asyncContext, updateLibItemActivity);
   }

   /**
    * The feature check runs first, so a disabled feature fails before any argument is examined.
    * Unlike the other endpoints, no required-field check precedes validateID.
    */
   @Override
   public void publish(String libraryItemId, boolean forceSyncContent,
         List<ItemTypes.DestinationSpec> subscriptions, AsyncContext<Void> asyncContext) {

      // Validate vmtx sync is enabled
      featureStateValidator.checkVmtxSyncIsEnabled();

      // Validate args
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");

      // Check item exists
      LibraryItemModel itemModel = libraryItemValidator.checkLibraryItemExists(
            URI.create(libraryItemId));

      // Check associated library exists and is published
      LibraryEntity libraryEntity = libraryValidator.checkLibraryExists(itemModel.getLibraryId());
      // Here the library must be published, whereas create, update and delete only require it not
      // to be subscribed.
      libraryValidator.checkLibraryIsPublished(libraryEntity);

      // Check publish is supported for the item type
      itemTypeValidator.checkPublishIsSupported(itemModel);

      // If specific subscriptions were given validate they exist and
      // are associated with the target library
      if (subscriptions != null) {
         // A null list skips these checks and is passed to the activity as is. Each listed
         // subscription must exist for this library and be associated with it.
         for (ItemTypes.DestinationSpec spec : subscriptions) {
            SubscriptionEntity subscriptionEntity = subscriptionValidator.checkSubscriptionExists(libraryEntity.getId().toString(), spec.getSubscription());
            subscriptionValidator.checkSubscriptionAssociatedWithLibrary(subscriptionEntity, libraryEntity);
         }
      }

      // Start activity
      PublishLibraryItemActivity activity =
            new PublishLibraryItemActivity(
                  itemModel.getId(),
                  forceSyncContent,
                  subscriptions,
                  asyncContext.getInvocationContext().getExecutionContext());

      // The caller's execution context was captured above and travels with the activity.
      clActivityTemplate.run(asyncContext, activity);
   }

   /**
    * Bindings for ContentLibraryObjectRefPaginator.
    */
   @Override
   public Collection<Class<? extends Structure>> getBindingClasses() {
      // This handler serves both bindings, and getVersionedStructure dispatches on exactly these
      // two classes.
      Collection<Class<? extends Structure>> bindingClasses = new ArrayList<>();
      bindingClasses.add(com.vmware.content.library.ItemModel.class);
      // Added the OvfTemplate class to filter the VersionedObjectRefs in @link getVersionedStructure
      bindingClasses.add(com.vmware.content.type.ovf.OvfTemplate.class);
      return bindingClasses;
   }

   @Override
   public VersionedStructure getVersionedStructure(Class<? extends Structure> bindingClass, URI id) {
      if (com.vmware.content.type.ovf.OvfTemplate.class.equals(bindingClass)) {
         return getVersionedOvfTemplate(id);
      }
      if (ItemModel.class.equals(bindingClass)) {
         return getVersionedLibraryItemModel(id);
      }

      // Any class other than the two registered bindings fails with IllegalArgumentException.
      throw new IllegalArgumentException("Invalid bindingClass " + bindingClass);
   }

   private VersionedStructure getVersionedOvfTemplate(URI id) {
      // Null is returned when the item is unknown, has no type adapter data, or the JSON maps to
      // no structure. Only the latest version is read.
      LibraryItemData itemData = itemRepoUtil.getLatestData(id);
      if (itemData == null) {
         return null;
      }
      LibraryItemVersionModel itemModel = itemData.getVersionModel();

      String typeAdapterData = itemModel.getTypeAdapterData();
      if (typeAdapterData == null) {
         return null;
      }

      TypeAdapter typeAdapter = typeAdapterManager.lookup(itemData.getItemModel().getType());
      // Every stored item type is expected to have a registered adapter. The assert checks this
      // only when assertions are enabled.
      assert (typeAdapter != null);

      Structure typeAdapterDataStructure = typeAdapterJsonMapper.fromJson(typeAdapter.getStructureType(), typeAdapterData);
      if (typeAdapterDataStructure == null) {
         return null;
      } else {
         // The cast selects the constructor overload taking a Long. The version is left null.
         return new VersionedStructure(typeAdapterDataStructure, (Long) null);
      }
   }

   private VersionedStructure getVersionedLibraryItemModel(URI itemId) {
      LibraryItemData itemData = itemRepoUtil.getLatestData(itemId);
      if (itemData == null) {
         return null;
      }
      ItemModel item = libraryItemDataToItemModelConverter.convert(itemData);
      // Mirrors get(): the model comes from the latest data, and its cached flag from that same
      // version.
      item.setCached(itemRepoUtil.isItemCachedForVersion(itemData.getVersionModel().getId()));
      return new VersionedStructure(item, (Long) null);
   }

   @Override
   public ContentLibraryObjectRefPaginator getObjectRefPaginator(Class<? extends Structure> bindingClass) {
      // This method always returns a paginator for ItemModel (even if called with OvfTemplate).
      return new ContentLibraryObjectRefPaginator(new FindByIdQueryStrategy(itemRepo), ItemModel.class);
   }

   @Override
   public void find(ItemTypes.FindSpec spec, AsyncContext<List<String>> asyncContext) {
      FindLibraryItemActivity activity = new FindLibraryItemActivity(spec);
      clActivityTemplate.run(asyncContext, activity);
   }
}
