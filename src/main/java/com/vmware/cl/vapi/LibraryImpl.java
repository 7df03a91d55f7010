/*
 * Serves library reads, updates and searches, and also acts as the inventory-service type handler
 * for LibraryModel. get, list and the versioned lookup read the repository directly and convert
 * entities to API models. update and find validate their input, then run an activity through the
 * shared template with the caller's async context. On the inventory-service side it advertises
 * LibraryModel as its sole binding class, builds versioned snapshots from repository entities, and
 * pages object references with a find-by-id strategy over the same repository.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.FindLibraryActivity;
import com.vmware.cl.activities.UpdateLibraryActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.ispublishing.ContentLibraryObjectRefPaginator;
import com.vmware.cl.ispublishing.InvSvcTypeHandlerRegistry;
import com.vmware.cl.ispublishing.VersionedStructure;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.strategies.FindByIdQueryStrategy;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vapi.converters.LibraryEntityToLibraryModelConverter;
import com.vmware.cl.vapi.validators.LibraryModelValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.LibraryModel;
import com.vmware.content.LibraryProvider;
import com.vmware.content.LibraryTypes;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("libraryApiEndpoint")
public class LibraryImpl implements LibraryProvider, InvSvcTypeHandlerRegistry.InvSvcTypeHandler {

   @Autowired
   private LibraryEntityToLibraryModelConverter libraryEntityToLibraryModelConverter;

   @Autowired private LibraryRepository libraryRepo;

   @Autowired private LibraryValidator libraryValidator;

   @Autowired private ContentLibraryActivityTemplate clActivityTemplate;

   @Autowired private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired private LibraryModelValidator libraryModelValidator;
   @Override
   public void get(final String libraryId,
           final AsyncContext<LibraryModel> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
            MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId,
            "com.vmware.content.Library");

      // checkLibraryExists returns the entity that gets converted, so the existence check and the
      // lookup are one call.
      asyncContext.setResult(libraryEntityToLibraryModelConverter
            .convert(libraryValidator.checkLibraryExists(libraryId)));

   }

   @Override
   public void list(final AsyncContext<List<String>> asyncContext) {
      // Every stored id is returned as a string; with no libraries the result is an empty list.
      final Iterable<URI> ids = libraryRepo.findAllIds();
      final List<String> libraries = new ArrayList<>();
      for (URI id : ids) {
         libraries.add(id.toString());
      }
      asyncContext.setResult(libraries);
   }

   @Override
   public void update(final String libraryId, final LibraryModel updateSpec,
           final AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
            MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId,
            "com.vmware.content.Library");

      libraryModelValidator.validateRequired(updateSpec, "updateSpec");

      // Publish and subscription info are cleared on the caller's own spec before validation.
      // Whatever the caller put there is neither validated nor passed to the update activity.
      updateSpec.setPublishInfo(null);
      updateSpec.setSubscriptionInfo(null);

      libraryModelValidator.validateUpdate(updateSpec);

      UpdateLibraryActivity updateLibActivity =
            new UpdateLibraryActivity(URI.create(libraryId), updateSpec);

      clActivityTemplate.run(asyncContext, updateLibActivity);
   }

   @Override
   public Collection<Class<? extends Structure>> getBindingClasses() {
      final Collection<Class<? extends Structure>> bindingClasses = new ArrayList<>();
      bindingClasses.add(LibraryModel.class);
      return bindingClasses;
   }

   @Override
   public VersionedStructure getVersionedStructure(final Class<? extends Structure> bindingClass, final URI id) {
      return getVersionedLibraryModel(id);
   }

   @Override
   public ContentLibraryObjectRefPaginator getObjectRefPaginator(final Class<? extends Structure> bindingClass) {
      // A new paginator is built on each call; it queries libraryRepo by id, with LibraryModel as
      // its binding class.
      return new ContentLibraryObjectRefPaginator(new FindByIdQueryStrategy(libraryRepo), LibraryModel.class);
   }

   @Override
   public void find(final LibraryTypes.FindSpec spec, final AsyncContext<List<String>> asyncContext) {
      libraryModelValidator.validateRequired(spec, "spec");
      libraryModelValidator.validateFind(spec);

      FindLibraryActivity findLibraryActivity = new FindLibraryActivity(spec);
      clActivityTemplate.run(asyncContext, findLibraryActivity);
   }

   /**
    * Returns null when no library has the id. Otherwise the converted model is paired with its own
    * version, so the reported version is whatever the converter set on the model.
    */
   private VersionedStructure getVersionedLibraryModel(final URI id) {
      final LibraryEntity model = libraryRepo.findOne(id);
      if (model == null) {
         return null;
      }
      LibraryModel library =
            libraryEntityToLibraryModelConverter.convert(model);
      return new VersionedStructure(library, library.getVersion());
   }
}
