/*
 * Manages subscriptions attached to a library that is published and not itself subscribed. Every
 * operation first checks that the VMTX_SYNC feature is enabled, then runs validateLibrary, which
 * requires the library to exist, not be subscribed and be published. Operations that name a
 * subscription then confirm it exists and is associated with that library entity. Each call ends
 * by running an activity through ContentLibraryActivityTemplate with the AsyncContext. Create,
 * update and delete also pass the invocation's ExecutionContext to their activity, while list and
 * get do not.
 */
package com.vmware.cl.vapi;

import com.vmware.cl.activities.CreateSubscriptionActivity;
import com.vmware.cl.activities.DeleteSubscriptionActivity;
import com.vmware.cl.activities.GetSubscriptionActivity;
import com.vmware.cl.activities.ListSubscriptionActivity;
import com.vmware.cl.activities.UpdateSubscriptionActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.validators.GeneralValidator;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.cl.validators.SubscriptionValidator;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.cl.vapi.validators.SubscriptionSpecValidator;
import com.vmware.content.library.SubscriptionsProvider;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Content Library REST API implementation for subscriptions.
 *
 */
@Service("subscriptionsApiEndpoint")
public class SubscriptionsImpl implements SubscriptionsProvider {
   @Autowired private LibraryValidator libraryValidator;

   @Autowired private SubscriptionValidator subscriptionValidator;

   @Autowired private GeneralValidator generalValidator;

   @Autowired private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired private SubscriptionSpecValidator subscriptionSpecValidator;

   /**
    * Both are set once by the constructor and, being final, never reassigned; the validators above
    * are field-injected instead.
    */
   private final ContentLibraryActivityTemplate clActivityTemplate;
   private final FeatureManager featureManager;

   @Autowired
   SubscriptionsImpl(final ContentLibraryActivityTemplate clActivityTemplate,
         final FeatureManager featureManager) {
      this.clActivityTemplate = clActivityTemplate;
      this.featureManager = featureManager;
   }

   @Override
   public void create(String clientToken, String library, SubscriptionsTypes.CreateSpec spec,
         AsyncContext<String> asyncContext) {

      // The feature check comes first, so with VMTX_SYNC disabled the caller gets the
      // disabled-feature error even if every argument is also invalid.
      checkIfFeatureVmtxSyncEnabled();
      // Validate the client token.
      clientToken = generalValidator.checkClientToken(clientToken);

      // Validate the library.
      LibraryEntity libraryEntity = validateLibrary(library);
      // Validate the subscription spec.
      subscriptionSpecValidator.validateCreateSpec(libraryEntity, spec.getSubscribedLibrary());

      // The execution context of the incoming invocation is captured here and given to the
      // activity along with the checked client token, library and spec.
      ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();

      // Run the activity
      CreateSubscriptionActivity activity = new CreateSubscriptionActivity(clientToken, library, spec,
            executionContext);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void delete(String library, String subscription, AsyncContext<Void> asyncContext) {
      checkIfFeatureVmtxSyncEnabled();
      // Validate the library.
      LibraryEntity libraryEntity = validateLibrary(library);

      // Validate the subscription.
      validateSubscription(library, subscription, libraryEntity);

      ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();

      // Run the delete activity
      DeleteSubscriptionActivity activity = new DeleteSubscriptionActivity(library, subscription, executionContext);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void list(String library, AsyncContext<List<SubscriptionsTypes.Summary>> asyncContext) {
      checkIfFeatureVmtxSyncEnabled();
      // Validate the library.
      validateLibrary(library);

      // Run the list activity
      ListSubscriptionActivity activity = new ListSubscriptionActivity(library);
      // List validates only the library; the activity receives the library string as given, and
      // the summaries come back through asyncContext via the template.
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void update(String library, String subscription, SubscriptionsTypes.UpdateSpec spec,
         AsyncContext<Void> asyncContext) {
      // For update the order is feature, library, subscription, then spec, so an unknown
      // subscription is reported before a malformed spec.
      checkIfFeatureVmtxSyncEnabled();
      // Validate the library.
      LibraryEntity libraryEntity = validateLibrary(library);

      // Validate the subscription.
      validateSubscription(library, subscription, libraryEntity);

      // Validate the subscription spec.
      subscriptionSpecValidator.validateUpdateSpec(spec);

      ExecutionContext executionContext = asyncContext.getInvocationContext().getExecutionContext();

      // Run the activity
      UpdateSubscriptionActivity activity = new UpdateSubscriptionActivity(library, subscription, spec,
            executionContext);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void get(String library, String subscription, AsyncContext<SubscriptionsTypes.Info> asyncContext) {
      checkIfFeatureVmtxSyncEnabled();
      // Validate the library.
      LibraryEntity libraryEntity = validateLibrary(library);

      // Validate the subscription.
      validateSubscription(library, subscription, libraryEntity);

      // Run the activity
      GetSubscriptionActivity activity = new GetSubscriptionActivity(library, subscription);
      clActivityTemplate.run(asyncContext, activity);
   }

   /**
    * Throws a generic vAPI Error built from the feature_vm_template_sync_disabled message key
    * whenever Feature.VMTX_SYNC is off; callers rely on it throwing rather than on a returned
    * flag.
    */
   private void checkIfFeatureVmtxSyncEnabled() {
      if (!featureManager.isEnabled(Feature.VMTX_SYNC)) {
         throw VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class,
                                      MessageKeys.feature_vm_template_sync_disabled);
      }
   }

   // Validate the library.
   private LibraryEntity validateLibrary(String library) {
      // Validate the library identifier.
      primitiveTypeValidator.validateRequired(library, "library");
      // Here a missing id goes through the two-argument validateRequired rather than the NotFound
      // overload that the subscribed-library endpoints use; the id must then match the
      // com.vmware.content.Library type.
      primitiveTypeValidator.validateID(library, "com.vmware.content.Library");

      // The entity must be loaded first because the subscribed and published checks below inspect
      // it; it is returned so callers can check the subscription's association against the same
      // instance.
      LibraryEntity libraryEntity = libraryValidator.checkLibraryExists(library);

      // Validate the library is not subscribed.
      libraryValidator.checkLibraryIsNotSubscribed(libraryEntity);

      // Validate is library is published.
      libraryValidator.checkLibraryIsPublished(libraryEntity);

      return libraryEntity;
   }

   // Validate the subscription.
   private void validateSubscription(String library, String subscription,
         LibraryEntity libraryEntity) {
      // The subscription id format and existence are checked using the library id string, while
      // the association check uses the already loaded libraryEntity.
      primitiveTypeValidator.validateRequired(subscription, "subscription");
      primitiveTypeValidator.validateID(subscription, "com.vmware.content.library.Subscriptions");

      SubscriptionEntity subscriptionEntity = subscriptionValidator.checkSubscriptionExists(library,
            subscription);
      subscriptionValidator.checkSubscriptionAssociatedWithLibrary(subscriptionEntity,
            libraryEntity);
   }

}
