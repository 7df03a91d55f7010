/*
 * Exposes download sessions. Each operation validates its arguments, turns the session or item id
 * into a URI, builds one activity per call and runs it through the shared activity template with
 * the caller's async context. Calls on an existing session share the same opening steps: a
 * required-id check that reports a missing id as NotFound, then
 * sessionValidator.checkDownloadSession, whose returned URI is what the activity receives. create
 * also confirms that the target library item exists and that its type allows download sessions,
 * and only then checks the client token.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.sessions.download.CancelDownloadSessionActivity;
import com.vmware.cl.activities.sessions.download.CreateDownloadSessionActivity;
import com.vmware.cl.activities.sessions.download.DeleteDownloadSessionActivity;
import com.vmware.cl.activities.sessions.download.FailDownloadSessionActivity;
import com.vmware.cl.activities.sessions.download.GetDownloadSessionActivity;
import com.vmware.cl.activities.sessions.download.KeepAliveDownloadSessionActivity;
import com.vmware.cl.activities.sessions.download.ListDownloadSessionActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.ItemTypeValidator;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.SessionValidator;
import com.vmware.cl.vapi.validators.DownloadSessionModelValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.content.library.item.DownloadSessionProvider;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;

import java.net.URI;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "downloadSessionApiEndpoint")
public class DownloadSessionApiEndpoint implements DownloadSessionProvider {

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   @Autowired
   private SessionValidator sessionValidator;

   @Autowired
   private GeneralValidator generalValidator;

   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private DownloadSessionModelValidator downloadSessionValidator;

   @Autowired
   private LibraryItemValidator libraryItemValidator;

   @Autowired
   private ItemTypeValidator itemTypeValidator;

   @Override
   public void create(final String clientToken, final DownloadSessionModel createSpec,
           final AsyncContext<String> asyncContext) {
      // The spec is checked for presence and shape before its library item id is used for a
      // lookup.
      downloadSessionValidator.validateRequired(createSpec, "createSpec");
      downloadSessionValidator.validateCreate(createSpec);

      // The item model returned by the existence check feeds the type check, so both checks rest
      // on a single lookup.
      LibraryItemModel itemModel = libraryItemValidator.checkLibraryItemExists(createSpec.getLibraryItemId());
      itemTypeValidator.checkDownloadSessionCreationIsSupported(itemModel);


      // The activity receives the token returned here, not the raw clientToken argument.
      String token = generalValidator.checkClientToken(clientToken);

      // This activity is the only one here that gets the async context in its constructor as well
      // as being run with it.
      CreateDownloadSessionActivity activity =
            new CreateDownloadSessionActivity(token, asyncContext, createSpec);

      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void delete(final String downloadSessionId, final AsyncContext<Void> asyncContext) {
      // Passing NotFound.class makes a missing session id surface as a NotFound error carrying the
      // missing-field message.
      primitiveTypeValidator.validateRequired(downloadSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "downloadSessionId");

      URI id = sessionValidator.checkDownloadSession(downloadSessionId);

      DeleteDownloadSessionActivity activity = new DeleteDownloadSessionActivity(id);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void keepAlive(final String downloadSessionId, final Long progress,
           final AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(downloadSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "downloadSessionId");

      URI id = sessionValidator.checkDownloadSession(downloadSessionId);

      // Out-of-range progress is not rejected. validateLongInRange throws InvalidArgument, which
      // is caught and replaced by 0, so a keepAlive with progress 150 is recorded as 0, while 42
      // passes through unchanged. The session id above is still checked strictly.
      Long pr = progress;
      try {
         primitiveTypeValidator.validateLongInRange(progress, 0l, 100l);
      } catch (InvalidArgument e) {
         pr = 0l;
      }

      KeepAliveDownloadSessionActivity activity =
            new KeepAliveDownloadSessionActivity(id, pr);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void get(final String downloadSessionId,
           final AsyncContext<DownloadSessionModel> asyncContext) {
      primitiveTypeValidator.validateRequired(downloadSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "downloadSessionId");

      URI id = sessionValidator.checkDownloadSession(downloadSessionId);

      GetDownloadSessionActivity activity = new GetDownloadSessionActivity(id);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void list(final String libraryItemId, final AsyncContext<List<String>> asyncContext) {
      // The id gets a type check as a library item identifier, without the required check that the
      // session-based methods use.
      primitiveTypeValidator.validateID(libraryItemId,
            "com.vmware.content.library.Item");

      // URI.create throws NullPointerException on null, so a null id is mapped to a null URI
      // explicitly and handed to the activity as is.
      final URI id = (libraryItemId == null) ? null : URI.create(libraryItemId);

      ListDownloadSessionActivity activity = new ListDownloadSessionActivity(id);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void cancel(final String downloadSessionId,
           final AsyncContext<Void> asyncContext) {

      primitiveTypeValidator.validateRequired(downloadSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "downloadSessionId");

      URI id = sessionValidator.checkDownloadSession(downloadSessionId);

      CancelDownloadSessionActivity activity =
            new CancelDownloadSessionActivity(id);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void fail(final String downloadSessionId, final String clientErrorMessage,
           final AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(downloadSessionId, NotFound.class,
            MessageKeys.validate_missing_required_field, "downloadSessionId");

      // The session id is resolved before the message is examined; the message then gets both a
      // presence check and a content check.
      URI id = sessionValidator.checkDownloadSession(downloadSessionId);

      primitiveTypeValidator.validateRequired(clientErrorMessage, "clientErrorMessage");
      primitiveTypeValidator.validate(clientErrorMessage);

      FailDownloadSessionActivity activity =
            new FailDownloadSessionActivity(id, clientErrorMessage);
      clActivityTemplate.run(asyncContext, activity);
   }
}
