/*
 * Exposes create, set and delete for items in subscribed libraries. Each call first runs
 * checkVmtxSyncIsEnabled and validates the identifiers it receives. It checks that the library
 * exists and is subscribed, logs the request, and hands one activity to the shared activity
 * template, which reports the outcome through the async context. Create also validates the name,
 * the client token and the item type against the library before it builds an item model from the
 * spec.
 */
package com.vmware.cl.vapi.internal;

import com.vmware.cl.activities.CreateLibraryItemActivity;
import com.vmware.cl.activities.DeleteLibraryItemActivity;
import com.vmware.cl.activities.SetSubscribedItemActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.ItemTypeValidator;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vapi.validators.FeatureStateValidator;
import com.vmware.cl.vapi.validators.InputValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.library.ItemModel;
import com.vmware.contentinternal.library.SubscribedItemsProvider;
import com.vmware.contentinternal.library.SubscribedItemsTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("subscribedItemsApiEndpoint")
public class SubscribedItemsImpl implements SubscribedItemsProvider {

   private static final Logger logger = LoggerFactory.getLogger(SubscribedItemsImpl.class);

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private GeneralValidator generalValidator;

   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private InputValidator inputValidator;

   @Autowired
   private ItemTypeValidator itemTypeValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   @Autowired
   private FeatureStateValidator featureStateValidator;

   @Override
   public void create(SubscribedItemsTypes.CreateSpec spec, AsyncContext<String> asyncContext) {
      // The feature check runs before any input check, so when it throws, it is the first failure
      // a caller sees.
      featureStateValidator.checkVmtxSyncIsEnabled();

      inputValidator.validateName(spec.getName());
      // The source item must be a well-formed identifier of the library item type named by the
      // string passed to the validator.
      primitiveTypeValidator.validateID(spec.getSourceLibraryItem(), "com.vmware.content.library.Item");
      String token = generalValidator.checkClientToken(spec.getClientToken());

      // The returned entity is reused for the subscribed and item-type checks, so the library is
      // looked up once.
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(spec.getSubscribedLibrary());
      libraryValidator.checkLibraryIsSubscribed(libraryModel);
      itemTypeValidator.checkItemCreateIsSupportedInLibrary(spec.getType(), libraryModel);

      // Only library id, name, description and type come from the spec; the source item, metadata
      // version and generation number go to the activity instead.
      ItemModel itemModelSpec = new ItemModel();
      itemModelSpec.setLibraryId(spec.getSubscribedLibrary());
      itemModelSpec.setName(spec.getName());
      itemModelSpec.setDescription(spec.getDescription());
      itemModelSpec.setType(spec.getType());

      logger.info("Creating subscribed item in library {} from published item {}",
            spec.getSubscribedLibrary(),
            spec.getSourceLibraryItem());

      CreateLibraryItemActivity activity =
              new CreateLibraryItemActivity(
                      token,
                      itemModelSpec,
                      URI.create(spec.getSourceLibraryItem()),
                      Long.valueOf(spec.getMetadataVersion()),
                      spec.getMetadataGenerationNum(),
                      null);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void set(String libraryItem, SubscribedItemsTypes.SetSpec spec, AsyncContext<Void> asyncContext) {
      featureStateValidator.checkVmtxSyncIsEnabled();

      primitiveTypeValidator.validateID(libraryItem, "com.vmware.content.library.Item");
      // The item id is resolved to its stored model, and the library is taken from that model
      // rather than from the request, so the subscribed check applies to the item's own library.
      LibraryItemModel libraryItemModel = libraryItemValidator.checkLibraryItemExists(URI.create(libraryItem));
      LibraryEntity libraryEntity = libraryValidator.checkLibraryExists(libraryItemModel.getLibraryId());
      libraryValidator.checkLibraryIsSubscribed(libraryEntity);

      logger.info("Setting subscribed (on-demand={}) item {} in library {} with target template = {}",
            libraryEntity.isSubscriptionOnDemand(), libraryItem, libraryEntity.getId(),
            spec.getTargetVmTemplate());

      // The activity gets the stored item's id rather than the raw request string.
      SetSubscribedItemActivity activity = new SetSubscribedItemActivity(libraryItemModel.getId(), spec);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void delete(String libraryItem, AsyncContext<Void> asyncContext) {
      featureStateValidator.checkVmtxSyncIsEnabled();

      // Delete runs the same feature, identifier, existence and subscribed checks as set, in the
      // same order.
      primitiveTypeValidator.validateID(libraryItem, "com.vmware.content.library.Item");
      LibraryItemModel libraryItemModel = libraryItemValidator.checkLibraryItemExists(URI.create(libraryItem));
      LibraryEntity libraryEntity = libraryValidator.checkLibraryExists(libraryItemModel.getLibraryId());
      libraryValidator.checkLibraryIsSubscribed(libraryEntity);

      logger.info("Deleting subscribed item {} in library {}", libraryItem, libraryEntity.getId());

      DeleteLibraryItemActivity activity = new DeleteLibraryItemActivity(libraryItemModel.getId());
      clActivityTemplate.run(asyncContext, activity);
   }

}
