/*
 * Exposes the update-session operations of the library item API and turns each request into an
 * activity run by the shared activity template, which completes the caller's async context. Every
 * operation that takes a session id first checks that the id is present and then resolves it to a
 * session URI through the session validator, before building the activity. Creation instead
 * validates the spec, the target library item and the client token. All activities are run
 * asynchronously, so the endpoint methods only validate and dispatch and return no value
 * themselves.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.sessions.update.CancelUpdateSessionActivity;
import com.vmware.cl.activities.sessions.update.ChangeUpdateSessionActivity;
import com.vmware.cl.activities.sessions.update.CommitUpdateSessionActivity;
import com.vmware.cl.activities.sessions.update.CreateUpdateSessionActivity;
import com.vmware.cl.activities.sessions.update.DeleteUpdateSessionActivity;
import com.vmware.cl.activities.sessions.update.FailUpdateSessionActivity;
import com.vmware.cl.activities.sessions.update.GetUpdateSessionActivity;
import com.vmware.cl.activities.sessions.update.KeepAliveUpdateSessionActivity;
import com.vmware.cl.activities.sessions.update.ListUpdateSessionActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.ItemTypeValidator;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.SessionValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.cl.vapi.validators.UpdateSessionModelValidator;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.content.library.item.UpdateSessionProvider;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("updateSessionApiEndpoint")
public class UpdateSessionApiEndpoint implements UpdateSessionProvider {

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   @Autowired
   private SessionValidator sessionValidator;

   @Autowired
   private GeneralValidator generalValidator;

   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private UpdateSessionModelValidator updateSessionValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;

   @Autowired
   private ItemTypeValidator itemTypeValidator;

   @Autowired
   private FeatureManager featureManager;


   @Override
   public void create(String clientToken, UpdateSessionModel createSpec,
         AsyncContext<String> asyncContext) {
      // The spec is checked before the item lookup below because the item id is read from it. A
      // null spec is rejected here under the name "createSpec".
      updateSessionValidator.validateRequired(createSpec, "createSpec");
      updateSessionValidator.validateCreate(createSpec);

      // The item model returned by the existence check is reused so the type check can decide
      // whether this kind of item accepts update sessions.
      LibraryItemModel itemModel =
            libraryItemValidator.checkLibraryItemExists(createSpec.getLibraryItemId());
      itemTypeValidator.checkUpdateSessionCreationIsSupported(itemModel);

      // The token returned by the check, not the raw argument, is what the create activity
      // receives.
      String token = generalValidator.checkClientToken(clientToken);

      CreateUpdateSessionActivity activity =
            new CreateUpdateSessionActivity(token, asyncContext,
                  createSpec);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void delete(String updateSessionId, AsyncContext<Void> asyncContext) {
      // A missing session id is reported with NotFound as the error class rather than as an
      // invalid argument, and the same pattern repeats in every session-id operation below.
      primitiveTypeValidator.validateRequired(updateSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "updateSessionId");

      // The resolved URI, not the caller's string, identifies the session for the activity.
      URI sessionId = sessionValidator.checkUpdateSession(updateSessionId);
      DeleteUpdateSessionActivity activity = new DeleteUpdateSessionActivity(sessionId);
      clActivityTemplate.run(asyncContext, activity);

   }

   @Override
   public void complete(String updateSessionId, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(updateSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "updateSessionId");

      URI sessionId = sessionValidator.checkUpdateSession(updateSessionId);
      CommitUpdateSessionActivity activity = new CommitUpdateSessionActivity(sessionId);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void get(String updateSessionId,
         AsyncContext<UpdateSessionModel> asyncContext) {
      primitiveTypeValidator.validateRequired(updateSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "updateSessionId");
      URI sessionId = sessionValidator.checkUpdateSession(updateSessionId);
      GetUpdateSessionActivity activity = new GetUpdateSessionActivity(sessionId);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void list(String libraryItemId, AsyncContext<List<String>> asyncContext) {
      // The id is checked as a library item identifier, but a null id still reaches the next line.
      primitiveTypeValidator.validateID(libraryItemId, "com.vmware.content.library.Item");

      // A null item id is passed on as a null URI, because URI.create would throw a
      // NullPointerException on null. Any other value is parsed into a URI.
      URI itemId = libraryItemId == null ? null : URI.create(libraryItemId);
      ListUpdateSessionActivity activity = new ListUpdateSessionActivity(itemId);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void keepAlive(String updateSessionId, Long progress, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(updateSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "updateSessionId");
      URI sessionId = sessionValidator.checkUpdateSession(updateSessionId);
      // Out-of-range progress does not fail the keep-alive. If the range check throws
      // InvalidArgument, progress is reset to 0, so a value of 150 is sent as 0 while 42 is sent
      // unchanged. The session is still kept alive either way.
      try {
         primitiveTypeValidator.validateLongInRange(progress, 0L, 100L);
      } catch (InvalidArgument e) {
         progress = 0L;
      }
      KeepAliveUpdateSessionActivity activity =
            new KeepAliveUpdateSessionActivity(sessionId, progress);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void cancel(String updateSessionId, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(updateSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "updateSessionId");
      URI sessionId = sessionValidator.checkUpdateSession(updateSessionId);
      CancelUpdateSessionActivity activity = new CancelUpdateSessionActivity(sessionId);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void fail(String updateSessionId, String clientErrorMessage,
         AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(updateSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "updateSessionId");
      // The session is resolved before the message is checked, so an unknown session is reported
      // even when the message is also missing.
      URI sessionId = sessionValidator.checkUpdateSession(updateSessionId);
      primitiveTypeValidator.validateRequired(clientErrorMessage, "clientErrorMessage");
      // The message is checked twice: first that it is present, then its content through the
      // general validate call.
      primitiveTypeValidator.validate(clientErrorMessage);

      FailUpdateSessionActivity activity =
            new FailUpdateSessionActivity(sessionId, clientErrorMessage);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void update(String updateSessionId, UpdateSessionModel updateSpec,
         AsyncContext<Void> asyncContext) {
      // The feature gate comes before any argument check, so while OVA support is disabled every
      // update call fails with InternalServerError, whatever its arguments.
      if (!featureManager.isEnabled(Feature.OVA_SUPPORT)) {
         throw VapiErrorBuilder.build(InternalServerError.class, MessageKeys.feature_ova_support_disabled);
      }
      
      primitiveTypeValidator.validateRequired(updateSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "updateSessionId");

      URI sessionId = sessionValidator.checkUpdateSession(updateSessionId);

      // The spec is checked only after the session resolves, so an unknown session is reported
      // ahead of a bad spec.
      updateSessionValidator.validateRequired(updateSpec, "updateSpec");
      updateSessionValidator.validateUpdate(updateSpec);

      ChangeUpdateSessionActivity activity =
            new ChangeUpdateSessionActivity(sessionId, updateSpec);
      clActivityTemplate.run(asyncContext, activity);
   }
}
