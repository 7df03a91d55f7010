/*
 * Creates an update session for a library item and returns the new session id combined with the
 * server GUID. validate checks that the item exists, that its library exists and that the library
 * is not subscribed. phaseBegin starts the asynchronous creation with the chosen warning behaviors
 * and registers its future. phaseCreateUpdateSession reads the new session URI from that future
 * and finishes with the combined id.
 */
package com.vmware.cl.activities.sessions.update;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.library.item.UpdateSessionModel;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;

@CacheResult
public class CreateUpdateSessionActivity extends SimpleActivity<String>
   implements SimpleActivityValidator {

   private final static CreateUpdateSessionActivity PHASES = Phases.of(
         CreateUpdateSessionActivity.class);

   /**
    * Links the creation future registered in phaseBegin to its read in phaseCreateUpdateSession.
    */
   private final static String CREATE_UPDATE_SESSION_FUTURE = "create-update-session-future";

   private UpdateSessionModel createSpec;

   /**
    * The Transient annotation keeps this context out of persistence; it is set only by the
    * argument constructor.
    */
   @Transient
   private AsyncContext<String> asyncContext;
   @Autowired
   private UpdateSessionService updateSessionService;
   @Autowired
   private LibraryItemValidator libraryItemValidator;
   @Autowired
   private LibraryValidator libraryValidator;
   @Autowired
   private IdUtilityService idUtilityService;
   @Autowired
   private FeatureManager featureManager;

   public CreateUpdateSessionActivity() {
   }

   public CreateUpdateSessionActivity(
         String clientToken, AsyncContext<String> asyncContext, UpdateSessionModel createSpec) {
      // The client token becomes the activity handle through URI.create, so a token that is not
      // valid URI syntax makes construction throw IllegalArgumentException. The entity id is a
      // freshly generated id.
      super(URI.create(clientToken), ClsIdUtils.generateId());
      this.createSpec = createSpec;
      this.asyncContext = asyncContext;
   }

   @Override
   public void validate() {
      // Each check feeds the next: the item lookup supplies the library id, and the library lookup
      // supplies the entity that is tested for subscription.
      String libraryItemId = createSpec.getLibraryItemId();
      LibraryItemModel libraryItemModel =
         libraryItemValidator.checkLibraryItemExists(libraryItemId);
      LibraryEntity libraryModel = libraryValidator.checkLibraryExists(
            libraryItemModel.getLibraryId());
      libraryValidator.checkLibraryIsNotSubscribed(libraryModel);
   }

   @Override
   public Phase phaseBegin() {
      URI libraryItemId = URI.create(createSpec.getLibraryItemId());
      List<WarningBehavior> warningBehaviorList;
      // Spec warning behaviors are used only when OVA_SUPPORT is enabled and the list is non-null;
      // otherwise an empty list is passed, so the service never receives null here.
      if (featureManager.isEnabled(Feature.OVA_SUPPORT)
          && createSpec.getWarningBehavior() != null) {
         warningBehaviorList = createSpec.getWarningBehavior();
      } else {
         warningBehaviorList = Collections.emptyList();
      }
      ListenableFuture<URI> createUpdateSessionFuture = updateSessionService.create(libraryItemId,
            getHandle(), true, true, warningBehaviorList);
      registerFuture(CREATE_UPDATE_SESSION_FUTURE, createUpdateSessionFuture);
      return PHASES.phaseCreateUpdateSession();
   }

   public Phase phaseCreateUpdateSession() {
      // Combines the new session URI with this server's GUID; that string is the activity's
      // result.
      URI sessionId = getUncheckedFutureResult(CREATE_UPDATE_SESSION_FUTURE);
      return finish(ClsIdUtils.addServerGuid(sessionId, idUtilityService.getServerGuid()));
   }
}
