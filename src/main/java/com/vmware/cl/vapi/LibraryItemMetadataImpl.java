package com.vmware.cl.vapi;

import com.vmware.cl.activities.RemoveMetadataActivity;
import com.vmware.cl.activities.SetMetadataActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.metadata.ItemMetadataService;
import com.vmware.cl.metadata.ItemMetadataUtil;
import com.vmware.cl.metadata.Metadata;
import com.vmware.cl.metadata.converter.MetadataConverter;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.vapi.validators.MetadataValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.contentinternal.library.item.MetadataProvider;
import com.vmware.contentinternal.library.item.MetadataTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Implements com.vmware.contentinternal.library.item.Metadata API.
 */
@Service("libraryItemMetadataApiEndpoint")
public class LibraryItemMetadataImpl implements MetadataProvider {
   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;
   @Autowired
   private LibraryItemValidator libraryItemValidator;
   @Autowired
   private MetadataValidator metadataValidator;
   @Autowired
   private ItemMetadataService itemMetadataService;
   @Autowired
   private MetadataConverter metadataConverter;
   @Autowired
   private ItemMetadataUtil itemMetadataUtil;
   @Autowired
   private FeatureManager featureManager;

   /**
    * Create new metadata for the specified library item.
    *
    * @param libraryItemId identifier of the library item.
    * @param metadata list of item metadata info.
    * @param asyncContext async context.
    */
   @Override
   public void create(String libraryItemId, List<MetadataTypes.Info> metadata, AsyncContext<Void> asyncContext) {

      validateNativeVmtxFeatureEnabled();

      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
            MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");

      // The list must be checked for presence before the loop, since iterating a null list would
      // throw.
      metadataValidator.validateRequired(metadata, "metadata");

      // Convert argument to our internal type.
      List<Metadata> metadataList = new ArrayList<>();
      for (MetadataTypes.Info info : metadata) {
         metadataList.add(metadataConverter.convert(info));
      }

      // Validation works on the internal Metadata form, so conversion has to come first.
      metadataValidator.validateCreate(metadataList);

      // The item's existence is checked only after the metadata is valid, so a bad list is
      // reported even for a missing item.
      URI itemUri = URI.create(libraryItemId);
      // Check library item exists.
      libraryItemValidator.checkLibraryItemExists(itemUri);

      // Start new activity.
      SetMetadataActivity activity = new SetMetadataActivity(itemUri, metadataList, true);
      clActivityTemplate.run(asyncContext, activity);
   }

   /**
    * Delete metadata for the specified library item.
    *
    * @param libraryItemId identifier of the library item.
    * @param keys user metadata keys to be deleted.
    * @param asyncContext async context.
    */
   @Override
   public void delete(String libraryItemId, List<String> keys, AsyncContext<Void> asyncContext) {

      validateNativeVmtxFeatureEnabled();

      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
            MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");

      URI itemUri = URI.create(libraryItemId);
      // Check library item exists.
      libraryItemValidator.checkLibraryItemExists(itemUri);
      // The internal metadata entity ID is resolved after the existence check and is passed with
      // the item URI to validateDelete.
      URI itemVersionId = itemMetadataUtil.getInternalMetadataEntityId(itemUri);

      // Validate keys.
      metadataValidator.validateDelete(itemUri, itemVersionId, keys);

      // Start activity.
      RemoveMetadataActivity activity = new RemoveMetadataActivity(itemUri, keys, true);
      clActivityTemplate.run(asyncContext, activity);
   }

   /**
    * Retrieves all metadata for the specified library item.
    *
    * @param libraryItemId identifier of the library item.
    * @param asyncContext async context.
    */
   @Override
   public void list(String libraryItemId, AsyncContext<List<MetadataTypes.Info>> asyncContext) {

      validateNativeVmtxFeatureEnabled();

      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
            MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");

      // Check library item exists.
      libraryItemValidator.checkLibraryItemExists(URI.create(libraryItemId));

      // Get metadata.
      List<Metadata> metadataList = itemMetadataService.get(URI.create(libraryItemId));

      // One Info is produced per stored entry, in the order the service returns them.
      List<MetadataTypes.Info> metadataInfoList = new ArrayList<>();
      for (Metadata metadata : metadataList) {
         metadataInfoList.add(metadataConverter.convertToItemMetadata(metadata));
      }

      // Return the result.
      asyncContext.setResult(metadataInfoList);
   }

   /**
    * Retrieves the specified metadata for the specified library items.
    *
    * @param libraryItemIds identifiers of items whose metadata needs to be examined.
    * @param key The metadata key fetched in the response
    * @param asyncContext async context.
    */
   @Override
   public void listAll(List<String> libraryItemIds, String key, AsyncContext<Map<String, MetadataTypes.Info>> asyncContext) {

      validateNativeVmtxFeatureEnabled();

      // A null or empty ID list returns an empty map without querying. IDs here are neither
      // format- nor existence-checked, unlike in the single-item calls.
      if (CollectionUtils.isEmpty(libraryItemIds)) {
         asyncContext.setResult(Collections.emptyMap());
         return;
      }

      Map<URI, Metadata> metadataMap = itemMetadataService.listByItems(
            libraryItemIds.stream().map(e -> URI.create(e)).collect(Collectors.toList()),
            key);

      // Keys are turned back into strings from the URIs. The result holds only the entries the
      // service returned.
      Map<String, MetadataTypes.Info> metadataInfoMap =
            metadataMap.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(), e -> metadataConverter.convertToItemMetadata(e.getValue())));

      // Return the result.
      asyncContext.setResult(metadataInfoMap);
   }

   /**
    * Returns list of library items which have the provided key-value pair in their metadata
    *
    * @param key metadata key to check
    * @param value metadata value to check
    * @param asyncContext async context
    */
   @Override
   public void listItems(String key, String value, AsyncContext<List<String>> asyncContext) {

      validateNativeVmtxFeatureEnabled();

      // key and value reach the service without any checks here. Matching IDs come back as URIs
      // and are returned as strings.
      List<URI> matchingItemIds = itemMetadataService.listItems(key, value);

      asyncContext.setResult(matchingItemIds.stream().map(e -> e.toString()).collect(Collectors.toList()));
   }

   /**
    * Retrieves the metadata under the specified key.
    *
    * @param libraryItemId identifier of the library item.
    * @param key key for the metadata to be examined.
    * @param asyncContext async context.
    */
   @Override
   public void get(String libraryItemId, String key, AsyncContext<MetadataTypes.Info> asyncContext) {

      validateNativeVmtxFeatureEnabled();

      primitiveTypeValidator.validateRequired(libraryItemId, NotFound.class,
            MessageKeys.validate_missing_required_field, "libraryItemId");
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");

      // This call also takes a key, which must be present and pass the primitive checks before the
      // item is looked up.
      primitiveTypeValidator.validateRequired(key, "key");
      primitiveTypeValidator.validate(key);

      // Check library item exists.
      libraryItemValidator.checkLibraryItemExists(URI.create(libraryItemId));

      // Get metadata.
      Metadata metadata = itemMetadataService.get(URI.create(libraryItemId), key);

      // An existing item without this key yields NotFound, with both the key and the item ID in
      // the message.
      if (metadata == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.metadata_key_not_found, key,
               libraryItemId);
      }

      // Construct result for API response
      MetadataTypes.Info info = metadataConverter.convertToItemMetadata(metadata);

      // Return the result.
      asyncContext.setResult(info);
   }

   /**
    * Called first by every endpoint in this class. With VMTX support off, each call fails with a
    * generic Error before any argument check or lookup.
    */
   private void validateNativeVmtxFeatureEnabled() {
      if (!this.featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         throw VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, MessageKeys.metadata_service_disabled);
      }
   }
}
