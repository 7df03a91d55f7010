/*
 * Serves the subscribed-library API. Each call that names a library first checks that the id is
 * present and well formed, then loads the library and requires it to be of type SUBSCRIBED.
 * Create, delete, evict, sync and update hand their work to ContentLibraryActivityTemplate as an
 * activity and pass along the AsyncContext, while get and list answer directly from stored data.
 * Probe contacts the subscription URL through a VCSP client and reads the outcome from that
 * client's probe result after a getLibrary attempt. Probe reports URL validation failures and
 * invalid URL schemas as a ProbeResult status rather than as an error.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.CreateLibraryActivity;
import com.vmware.cl.activities.DeleteLibraryActivity;
import com.vmware.cl.activities.SyncLibraryActivity;
import com.vmware.cl.activities.UpdateLibraryActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.storage.activities.EvictLibraryActivity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.vapi.converters.LibraryEntityToLibraryModelConverter;
import com.vmware.cl.vapi.validators.LibraryModelValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.cl.vapi.validators.SubscriptionInfoValidator;
import com.vmware.cl.vcsp.clients.Client;
import com.vmware.cl.vcsp.clients.ClientFactory;
import com.vmware.cl.vcsp.exceptions.VcspInvalidUrlSchemaException;
import com.vmware.content.LibraryModel;
import com.vmware.content.SubscribedLibraryProvider;
import com.vmware.content.SubscribedLibraryTypes;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name subscribedLibraryApiEndpoint; every dependency below is
 * field-injected by Spring, so none is set until the container has built the bean.
 */
@Service("subscribedLibraryApiEndpoint")
public class SubscribedLibraryImpl implements SubscribedLibraryProvider {
   @Autowired
   private GeneralValidator generalValidator;

   @Autowired
   private LibraryEntityToLibraryModelConverter libraryEntityToLibraryModelConverter;

   @Autowired
   private LibraryRepository libraryRepo;

   @Autowired
   private LibraryValidator libraryValidator;

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   @Autowired
   private ClientFactory clientFactory;

   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private SubscriptionInfoValidator subscriptionInfoValidator;

   @Autowired
   private LibraryModelValidator libraryModelValidator;

   @Override
   public void create(String clientToken, LibraryModel createSpec, AsyncContext<String> asyncContext) {
      // The spec is checked for presence and for the subscribed-create rules before the client
      // token is examined, so a bad spec fails without the token being looked at.
      libraryModelValidator.validateRequired(createSpec, "createSpec");
      libraryModelValidator.validateCreateSubscribed(createSpec);
      // checkClientToken returns the token to use, which is why the parameter is reassigned; the
      // activity receives that returned value, not the caller's original.
      clientToken = generalValidator.checkClientToken(clientToken);
      // Run the activity
      CreateLibraryActivity activity =
            new CreateLibraryActivity(clientToken, createSpec, LibraryModel.LibraryType.SUBSCRIBED, createSpec.getServerGuid());
      // The outcome reaches the caller through asyncContext, which is handed to the template
      // together with the activity; this method sets no result itself.
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void delete(String libraryId, AsyncContext<Void> asyncContext) {
      // A missing libraryId is reported with the NotFound error class rather than as an invalid
      // argument; validateID then checks the id against the com.vmware.content.Library resource
      // type.
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class, MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
      // Validate the library.
      LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
      // Only SUBSCRIBED libraries pass, and the activity is built from the stored entity's id
      // rather than from the raw libraryId string.
      libraryValidator.checkLibraryType(library, LibraryTypeEnum.SUBSCRIBED);
      // Run the delete library activity.
      DeleteLibraryActivity libDeleteActivity =
            new DeleteLibraryActivity(ClsIdUtils.generateActivityHandle(), library.getId() , null);

      // Delete gets a freshly generated handle from ClsIdUtils, whereas the evict and sync
      // activities take only the library id.
      clActivityTemplate.run(asyncContext, libDeleteActivity);
   }

   @Override
   public void evict(String libraryId, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class, MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
      // Validate the library.
      LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
      libraryValidator.checkLibraryType(library, LibraryTypeEnum.SUBSCRIBED);

      // Eviction passes the same presence, id, existence and type checks as delete, then runs with
      // only the entity's id.
      EvictLibraryActivity evictLibraryActivity = new EvictLibraryActivity(library.getId());
      clActivityTemplate.run(asyncContext, evictLibraryActivity);
   }

   @Override
   public void get(String libraryId, AsyncContext<LibraryModel> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class, MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");

      // Validate the library.
      LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
      libraryValidator.checkLibraryType(library, LibraryTypeEnum.SUBSCRIBED);

      // Get needs no activity: the loaded entity is converted to a LibraryModel and set as the
      // result synchronously on the calling thread.
      asyncContext.setResult(libraryEntityToLibraryModelConverter.convert(library));
   }

   @Override
   public void list(AsyncContext<List<String>> asyncContext) {
      // Only ids are fetched, not whole entities; each URI is turned into its string form, and if
      // there are no subscribed libraries the result is an empty list rather than null.
      Iterable<URI> ids = libraryRepo.findAllIdsByType(LibraryTypeEnum.SUBSCRIBED);
      List<String> libraries = new ArrayList<>();
      for (URI id : ids) {
         libraries.add(id.toString());
      }
      asyncContext.setResult(libraries);
   }

   @Override
   public void sync(String libraryId, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class,
                                              MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");

      // Validate the library.
      LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
      libraryValidator.checkLibraryType(library, LibraryTypeEnum.SUBSCRIBED);

      // Sync only validates here and hands off; whatever the sync produces is reported through
      // asyncContext by the template.
      SyncLibraryActivity syncLibraryActivity = new SyncLibraryActivity(library.getId());
      clActivityTemplate.run(asyncContext, syncLibraryActivity);
   }

   @Override
   public void update(String libraryId, LibraryModel updateSpec, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, NotFound.class, MessageKeys.validate_missing_required_field, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
      // The library id is validated before updateSpec, so a request with both wrong reports the id
      // problem first; the spec must also pass validateUpdate before the library is loaded.
      libraryModelValidator.validateRequired(updateSpec, "updateSpec");
      libraryModelValidator.validateUpdate(updateSpec);

      // Validate the library.
      LibraryEntity library = libraryValidator.checkLibraryExists(libraryId);
      libraryValidator.checkLibraryType(library, LibraryTypeEnum.SUBSCRIBED);

      // Run the activity.
      UpdateLibraryActivity updateLibActivity =
            new UpdateLibraryActivity(library.getId(), updateSpec);
      clActivityTemplate.run(asyncContext, updateLibActivity);
   }

   @Override
   @SneakyThrows
   public void probe(SubscriptionInfo subscriptionInfo, AsyncContext<SubscribedLibraryTypes.ProbeResult> asyncContext) {
      // handle null subscriptionInfo via probe result
      SubscribedLibraryTypes.ProbeResult probeResult = new SubscribedLibraryTypes.ProbeResult();
      // Status starts as SUCCESS so that the null-input branch below returns a result with that
      // status and no error messages.
      probeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.SUCCESS);
      if (subscriptionInfo == null) {
         asyncContext.setResult(probeResult);
         return;
      }

      // Early validation of provided subscription URL.
      try {
         primitiveTypeValidator.validateRequired(subscriptionInfo, "subscriptionInfo");
         // validateProbe failures surface as InvalidArgument and become an INVALID_URL result
         // carrying the validator's messages; a null message list is replaced by an empty one.
         subscriptionInfoValidator.validateProbe(subscriptionInfo);
      } catch (InvalidArgument ex) {
         List<LocalizableMessage> messages = ex.getMessages();

         if (messages == null) {
            messages = Collections.emptyList();
         }

         probeResult.setErrorMessages(messages);
         probeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.INVALID_URL);
         asyncContext.setResult(probeResult);
         return;
      }

      // The client is opened in try-with-resources so it is closed on every exit from the block; a
      // null or zero-length password array is passed as null, per ArrayUtils.isEmpty.
      try (Client vcspClient = clientFactory.getClient(subscriptionInfo.getSubscriptionUrl(),
                                                       subscriptionInfo.getSslThumbprint(),
                                                       subscriptionInfo.getUserName(),
                                                       ArrayUtils.isEmpty(subscriptionInfo.getPassword()) ? null : subscriptionInfo.getPassword())) {

         try {
            vcspClient.getLibrary();
         } catch (Exception e) {
            // ignored; the client's probe result below carries the outcome
         }
         SubscribedLibraryTypes.ProbeResult src = vcspClient.getProbeResult();
         // A new ProbeResult is built instead of returning src, copying only the error messages,
         // thumbprint and status; null error messages become an empty list.
         probeResult = new SubscribedLibraryTypes.ProbeResult();
         if (src.getErrorMessages() != null) {
            probeResult.setErrorMessages(src.getErrorMessages());
         } else {
            probeResult.setErrorMessages(Collections.emptyList());
         }

         probeResult.setSslThumbprint(src.getSslThumbprint());
         // The two status enums are bridged by constant name: a client status named INVALID_URL
         // becomes ProbeResult.Status.INVALID_URL, and a name with no matching constant makes
         // valueOf throw IllegalArgumentException.
         probeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.valueOf(src.getStatus().toString()));
         asyncContext.setResult(probeResult);

      } catch (VcspInvalidUrlSchemaException e) {
         // Reached when getClient, or any call in the block other than getLibrary whose exceptions
         // are swallowed, throws VcspInvalidUrlSchemaException; the reply holds one localized
         // message naming the subscription URL.
         probeResult = new SubscribedLibraryTypes.ProbeResult();
         probeResult.setStatus(SubscribedLibraryTypes.ProbeResult.Status.INVALID_URL);
         probeResult.setErrorMessages(Collections.singletonList(MessageKeys.vcsp_library_invalid_library_uri_path.getLocalizable(subscriptionInfo.getSubscriptionUrl())));
         asyncContext.setResult(probeResult);
      }
   }
}
