/*
 * Serves the internal library-level metadata API, gated on every call by the VMTX_SUPPORT feature
 * flag. Writes convert and validate the input, confirm the library exists and is not subscribed,
 * then run SetMetadataActivity or RemoveMetadataActivity through the activity template with the
 * caller's AsyncContext. Reads confirm the library exists, query MetadataService and convert each
 * Metadata back with MetadataConverter before setting the result. The feature check comes first in
 * each public method, so a disabled feature is reported even for a bad id.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.RemoveMetadataActivity;
import com.vmware.cl.activities.SetMetadataActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.metadata.Metadata;
import com.vmware.cl.metadata.MetadataService;
import com.vmware.cl.metadata.converter.MetadataConverter;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vapi.validators.MetadataValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.contentinternal.library.MetadataProvider;
import com.vmware.contentinternal.library.MetadataTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API provider for managing library metadata.
 */
@Service("libraryMetadataApiEndpoint")
public class LibraryMetadataImpl implements MetadataProvider {

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;
   @Autowired
   private LibraryValidator libraryValidator;
   @Autowired
   private MetadataValidator metadataValidator;
   @Autowired
   private MetadataService metadataService;
   @Autowired
   private MetadataConverter metadataConverter;
   /**
    * Read only by validateNativeVmtxFeatureEnabled, which each public method calls before anything
    * else.
    */
   @Autowired
   private FeatureManager featureManager;

   @Override
   public void create(String libraryId, List<MetadataTypes.Info> metadata, AsyncContext<Void> asyncContext) {
      validateNativeVmtxFeatureEnabled();

      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
      // The list itself must be present before it is iterated; each entry is then converted, so
      // validateCreate sees domain Metadata objects rather than API Info objects.
      metadataValidator.validateRequired(metadata, "metadata");

      List<Metadata> metadataList = new ArrayList<>();
      for (MetadataTypes.Info info : metadata) {
         metadataList.add(metadataConverter.convert(info));
      }

      // Entry validation runs before the library lookup, so problems with entries are reported
      // ahead of library existence or subscription errors.
      metadataValidator.validateCreate(metadataList);

      URI libraryUri = URI.create(libraryId);
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(libraryUri);
      // Writes are refused on subscribed libraries; the entity returned by the existence check is
      // reused for this test.
      libraryValidator.checkLibraryIsNotSubscribed(libraryModel);

      SetMetadataActivity acivity = new SetMetadataActivity(libraryUri, metadataList);
      clActivityTemplate.run(asyncContext, acivity);
   }

   @Override
   public void delete(String libraryId, List<String> keys, AsyncContext<Void> asyncContext) {
      validateNativeVmtxFeatureEnabled();

      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");

      URI libraryUri = URI.create(libraryId);
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(libraryUri);
      libraryValidator.checkLibraryIsNotSubscribed(libraryModel);

      // Unlike create, the library checks come before key validation here, and validateDelete is
      // given the library URI as well as the keys.
      metadataValidator.validateDelete(libraryUri, keys);

      RemoveMetadataActivity activity = new RemoveMetadataActivity(libraryUri, keys);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void list(String libraryId, AsyncContext<List<MetadataTypes.Info>> asyncContext) {
      validateNativeVmtxFeatureEnabled();

      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");

      URI libraryUri = URI.create(libraryId);

      // Called for its check only; the returned entity is not used.
      libraryValidator.checkLibraryExists(libraryUri);

      List<Metadata> metadataList = metadataService.get(URI.create(libraryId));
      List<MetadataTypes.Info> metadataInfoList = new ArrayList<>();

      // Each stored entry becomes one Info in the same order; an empty list from the service gives
      // an empty result.
      for (Metadata metadata : metadataList) {
         metadataInfoList.add(metadataConverter.convertToLibraryMetadata(metadata));
      }

      asyncContext.setResult(metadataInfoList);
   }

   @Override
   public void get(String libraryId, String key, AsyncContext<MetadataTypes.Info> asyncContext) {
      validateNativeVmtxFeatureEnabled();

      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");

      URI libraryUri = URI.create(libraryId);

      primitiveTypeValidator.validateRequired(key, "key");
      primitiveTypeValidator.validate(key);

      libraryValidator.checkLibraryExists(libraryUri);

      Metadata metadata = metadataService.get(libraryUri, key);
      // A key with no stored entry becomes NotFound, with the key and the original id string in
      // the message.
      if (metadata == null) {
         throw VapiErrorBuilder.build(NotFound.class, MessageKeys.metadata_key_not_found, key, libraryId);
      }

      MetadataTypes.Info info = metadataConverter.convertToLibraryMetadata(metadata);
      asyncContext.setResult(info);
   }

   /**
    * Check if native vmtx feature is enabled.
    */
   private void validateNativeVmtxFeatureEnabled() {
      if (!featureManager.isEnabled(Feature.VMTX_SUPPORT)) {
         // Failure uses the generic vAPI Error type with the service-disabled message, not
         // NotFound.
         throw VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class, MessageKeys.metadata_service_disabled);
      }
   }
}
