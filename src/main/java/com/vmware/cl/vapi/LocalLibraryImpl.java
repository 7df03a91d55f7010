/*
 * Serves the local library API: create, read, list, update, delete and publish for libraries of
 * type LOCAL. Lookups by id go through LibraryValidator, which yields the LibraryEntity, followed
 * by checkLibraryType against LOCAL. Changes are packaged as activities and run by
 * ContentLibraryActivityTemplate with the caller's AsyncContext, while get and list set the result
 * directly from converted entities or id URIs. Publish additionally requires the VMTX sync
 * feature, a published library and destination subscriptions that belong to it.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.CreateLibraryActivity;
import com.vmware.cl.activities.DeleteLibraryActivity;
import com.vmware.cl.activities.UpdateLibraryActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.subscriptions.activities.PublishLibraryActivity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.validators.SubscriptionValidator;
import com.vmware.cl.vapi.converters.LibraryEntityToLibraryModelConverter;
import com.vmware.cl.vapi.validators.FeatureStateValidator;
import com.vmware.cl.vapi.validators.LibraryModelValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.LibraryModel;
import com.vmware.content.LocalLibraryProvider;
import com.vmware.content.LocalLibraryTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * API provider for the local libraries.
 */
@Service("localLibraryApiEndpoint")
public class LocalLibraryImpl implements LocalLibraryProvider {

   @Autowired
   private GeneralValidator generalValidator;

   /**
    * Turns a stored LibraryEntity into the API LibraryModel returned by get.
    */
   @Autowired
   private LibraryEntityToLibraryModelConverter libraryEntityToLibraryModelConverter;

   /**
    * Used only by list, to fetch the ids of LOCAL libraries.
    */
   @Autowired
   private LibraryRepository libraryRepo;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private LibraryModelValidator libraryModelValidator;

   @Autowired
   private FeatureStateValidator featureStateValidator;

   /**
    * Used only by publish, to check each destination subscription against the library.
    */
   @Autowired
   private SubscriptionValidator subscriptionValidator;

   @Override
   public void create(String clientToken, LibraryModel createSpec, AsyncContext<String> asyncContext) {
      libraryModelValidator.validateRequired(createSpec, "createSpec");
      libraryModelValidator.validateCreateLocal(createSpec);
      // The returned token replaces the caller's, so the activity receives the checked value
      // rather than the raw argument.
      clientToken = generalValidator.checkClientToken(clientToken);

      // The type is fixed to LOCAL here, and the server guid is read from the spec itself, so
      // callers supply it through createSpec.
      CreateLibraryActivity activity = new CreateLibraryActivity(clientToken, createSpec,
                                                                 LibraryModel.LibraryType.LOCAL,
                                                                 createSpec.getServerGuid());
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void delete(String libraryId, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");

      LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
      // The type check uses the entity just loaded, and the delete activity is built from that
      // entity's id rather than from the raw id string.
      libraryValidator.checkLibraryType(library, LibraryTypeEnum.LOCAL);

      ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();
      // Each delete gets a freshly generated activity handle and the execution context taken from
      // this call's invocation context.
      DeleteLibraryActivity libDeleteActivity = new DeleteLibraryActivity(ClsIdUtils.generateActivityHandle(),
                                                                          library.getId(), executionContext);

      clActivityTemplate.run(asyncContext, libDeleteActivity);
   }

   @Override
   public void get(String libraryId, AsyncContext<LibraryModel> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");

      LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
      libraryValidator.checkLibraryType(library, LibraryTypeEnum.LOCAL);

      asyncContext.setResult(libraryEntityToLibraryModelConverter.convert(library));
   }

   @Override
   public void list(AsyncContext<List<String>> asyncContext) {
      // Results are the string forms of the id URIs in repository iteration order; if there are no
      // LOCAL libraries, the result is an empty list.
      Iterable<URI> ids = libraryRepo.findAllIdsByType(LibraryTypeEnum.LOCAL);
      List<String> libraries = new ArrayList<>();
      for (URI id : ids) {
         libraries.add(id.toString());
      }
      asyncContext.setResult(libraries);
   }

   @Override
   public void update(String libraryId, LibraryModel updateSpec, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
      libraryModelValidator.validateRequired(updateSpec, "updateSpec");
      // The spec checks run before the library lookup, so a malformed spec is reported even when
      // the library is missing.
      libraryModelValidator.validateUpdate(updateSpec);

      LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
      libraryValidator.checkLibraryType(library, LibraryTypeEnum.LOCAL);

      // Only the entity id and the validated spec go to the activity; applying the spec happens
      // inside it.
      UpdateLibraryActivity updateLibActivity = new UpdateLibraryActivity(library.getId(), updateSpec);

      clActivityTemplate.run(asyncContext, updateLibActivity);
   }

   /**
    * Handles local library publish api call.
    *
    * @param libraryId
    *           the id of the library to be published.
    * @param subscriptions
    *           the list of destinations to publish to.
    * @param asyncContext
    *           the context to be used for async invocation of this method.
    */
   @Override
   public void publish(String libraryId, List<LocalLibraryTypes.DestinationSpec> subscriptions,
                       AsyncContext<Void> asyncContext) {
      // The feature check precedes every other check, so a disabled feature is reported ahead of a
      // bad id.
      featureStateValidator.checkVmtxSyncIsEnabled();
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");

      LibraryEntity libraryEntity = libraryValidator.checkLibraryExists(libraryId);

      libraryValidator.checkLibraryType(libraryEntity, LibraryTypeEnum.LOCAL);
      // Besides being LOCAL, the library must pass checkLibraryIsPublished before any destination
      // is examined.
      libraryValidator.checkLibraryIsPublished(libraryEntity);
      // A null destination list skips the per-destination checks and is passed unchanged to the
      // activity; otherwise each spec's subscription is looked up under this library's id and must
      // be associated with this library.
      if (subscriptions != null) {
         for (LocalLibraryTypes.DestinationSpec spec : subscriptions) {
            SubscriptionEntity subscriptionEntity = subscriptionValidator.checkSubscriptionExists(
                    libraryEntity.getId().toString(), spec.getSubscription());
            subscriptionValidator.checkSubscriptionAssociatedWithLibrary(subscriptionEntity, libraryEntity);
         }
      }

      // The activity gets the entity id, the destinations exactly as given, and the caller's
      // execution context.
      PublishLibraryActivity activity = new PublishLibraryActivity(libraryEntity.getId(), subscriptions,
                                                                   asyncContext.getInvocationContext().getExecutionContext());
      clActivityTemplate.run(asyncContext, activity);
   }
}
