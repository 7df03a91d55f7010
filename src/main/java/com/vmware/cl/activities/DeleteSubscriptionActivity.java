/*
 * Deletes a subscription of a published library as a cancelable, audited task split into phases.
 * phaseBegin loads the subscription record, then asynchronously fetches the subscribed library
 * from the subscriber's server. If that library is gone, the result phase removes only the record.
 * If the library still names this published library as its source, its source info is first
 * cleared through a second async update, and the record is removed once that succeeds. Each remote
 * call registers a future under a key and hands control to the phase that reads it, while fields
 * filled along the way feed the audit events.
 */
package com.vmware.cl.activities;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.cl.subscriptions.SubscriptionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.ContentLibraryAuditEvent;
import com.vmware.cl.utils.ContentLibraryEventHelper;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.validators.LibraryValidator;
import com.vmware.content.LibraryModel;
import com.vmware.content.SubscribedLibrary;
import com.vmware.content.library.SourceInfo;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vdcs.task.SimpleTaskActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandle;
import com.vmware.vsphere.vcde.vspheremgmt.vapi.VapiHandleFactory;

import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DeleteSubscriptionActivity extends SimpleTaskActivity<Void>
      implements AuditableSimpleActivity<Void> {
   private static final     Logger                                      logger
      = LoggerFactory.getLogger(DeleteSubscriptionActivity.class);
   /**
    * Instance from Phases.of used to name the next phase: the value of a call such as
    * PHASES.phaseGetSubscribedLibraryResult() is returned as the Phase to run next.
    */
   private static final     DeleteSubscriptionActivity                  PHASES
      = Phases.of(DeleteSubscriptionActivity.class);

   /**
    * Keys pairing each registerFuture call with the getFutureResult call in the following phase;
    * both sides must use the same string.
    */
   private static final     String                                      GET_SUBSCRIBED_LIBRARY_FUTURE
      = "get-subscribed-library-future";
   private static final     String                                      UPDATE_SUBSCRIBED_LIBRARY_FUTURE
      = "update-subscribed-library-future";

   private                  URI                                         subscriptionId;
   private                  URI                                         subscribedLibraryId;
   private                  URI                                         publishedLibraryId;
   private                  String                                      subscribedLibraryName;
   private                  String                                      publishedLibraryName;
   private                  String                                      subscribedLibraryServerGuid;
   /**
    * Moref of the published library, set in initTarget and reused by every audit event built in
    * buildAuditEvent.
    */
   private                  ManagedObjectReference                      targetRef;
   /**
    * Passed on to every vapiHandleFactory.borrow call, in both the get and the update.
    */
   private                  ExecutionContext                            executionContext;

   @Autowired
   private                  SubscriptionService                         subscriptionService;
   @Autowired
   private                  LibraryValidator                            libraryValidator;
   @Autowired
   private                  IdUtilityService                            idUtilityService;
   @Autowired
   private                  SubscriptionRepository                      subscriptionRepo;
   @Autowired
   private                  ContentLibraryEventHelper                   eventHelper;
   @Autowired
   private                  VapiHandleFactory                           vapiHandleFactory;

   /**
    * Null until phaseBegin loads it; buildAuditEvent builds a shorter event while it is still
    * null.
    */
   private                  SubscriptionEntity                          subscriptionEntity;

   public DeleteSubscriptionActivity() {}

   public DeleteSubscriptionActivity(String libraryId,
                                     String subscriptionId,
                                     ExecutionContext executionContext) {
      // The third argument matches the string getTaskType returns, so the two must change
      // together.
      super(
         ClsIdUtils.generateActivityHandle().toString(),
         subscriptionId,
         "com.vmware.content.library.Subscription.Delete",
         null);
      // Only the published library and subscription ids come from the caller; the subscribed
      // library's name, id and server guid are read from the subscription record in phaseBegin.
      this.publishedLibraryId = URI.create(libraryId);
      this.subscriptionId = URI.create(subscriptionId);
      this.executionContext = executionContext;
   }

   @Override
   public boolean isCancelable() {
      // Cancellation takes effect only at the start of the two result phases, through
      // cancelIfRequested.
      return true;
   }


   @Override
   public void initTarget() {
      // The moref is kept in targetRef as well as set as the target, so the audit events can reuse
      // it.
      targetRef = idUtilityService.toLibraryMoref(publishedLibraryId);
      setTarget(targetRef);
   }

   @Override
   public String getTaskType() {
      return "com.vmware.content.library.Subscription.Delete";
   }

   @Override
   public void initTargetName() {
      // checkLibraryExists returns the library entity; its name is kept in publishedLibraryName
      // for the audit events.
      LibraryEntity publishedLibrary =
            libraryValidator.checkLibraryExists(publishedLibraryId.toString());
      publishedLibraryName = publishedLibrary.getName();
      setTargetName(publishedLibraryName);
   }

   /**
    * Copies the subscribed library's name, id and subscriber server guid from the record into
    * fields for the later phases, then starts the remote get.
    */
   public Phase phaseBegin() {
      logger.debug("Deleting the subscription {} for published library {}.",
              subscriptionId,
              publishedLibraryId);

      subscriptionEntity = subscriptionRepo.findOne(subscriptionId);
      subscribedLibraryName = subscriptionEntity.getSubscribedLibraryName();
      subscribedLibraryId = subscriptionEntity.getSubscribedLibraryId();
      // The guid chooses the server the vapi handle is borrowed for, in both the get and the
      // update.
      subscribedLibraryServerGuid = subscriptionEntity.getSubscriberServerGuid().toString();

      return getSubscribedLibrary();
   }

   @SneakyThrows
   private Phase getSubscribedLibrary() {
      try (final VapiHandle vapiHandle = vapiHandleFactory.borrow(subscribedLibraryServerGuid,
                                                                  executionContext)) {
         final SubscribedLibrary subscribedLibraryService
                 = vapiHandle.getService(SubscribedLibrary.class);
         final AsyncCallbackFuture<LibraryModel> asyncCallback =
                 vapiHandle.createTrackedFuture();

         subscribedLibraryService.get(subscribedLibraryId.toString(), asyncCallback);

         // Must be registered before this method returns, since phaseGetSubscribedLibraryResult
         // reads the future by the same key.
         registerFuture(GET_SUBSCRIBED_LIBRARY_FUTURE, asyncCallback);
      }
      return PHASES.phaseGetSubscribedLibraryResult();
   }

   public Phase phaseGetSubscribedLibraryResult() {
      // Throws CancellationException if the task was canceled while the get was pending, before
      // its result is used.
      cancelIfRequested();

      LibraryModel subscribedLibrary;
      try {
         subscribedLibrary = getFutureResult(GET_SUBSCRIBED_LIBRARY_FUTURE);
      } catch (ExecutionException e) {
         // The cause carries the remote error; NotFound still leads to removing the record, while
         // every other error finishes the task with that error and keeps the record.
         Throwable error = e.getCause();
         logger.error("Failed to get subscribed library {} during subscription deletion {} " +
                      "for published library {}.",
                 subscribedLibraryId, subscriptionId, publishedLibraryId, error);
         // The subscribed library no longer exists, so only the subscription is removed.
         if (error instanceof NotFound) {
            return deleteSubscription();
         }
         return finish(error);
      }
      return checkSubscribedLibrarySourceInfo(subscribedLibrary);
   }

   /**
    * Example: if the subscribed library's source library equals this published library's id, its
    * source info is cleared first; if the source info is null or names another library, only the
    * record is deleted.
    */
   private Phase checkSubscribedLibrarySourceInfo(LibraryModel subscribedLibrary) {
      if (subscribedLibrary.getSubscriptionInfo().getSourceInfo() != null) {
         String sourcePublishedLibraryId = subscribedLibrary.getSubscriptionInfo()
                                                            .getSourceInfo()
                                                            .getSourceLibrary();
         // The match is a plain string comparison against publishedLibraryId.toString().
         if (sourcePublishedLibraryId.equals(publishedLibraryId.toString())) {
            return unsetSubscribedLibrarySourceInfo();
         }
      }
      return deleteSubscription();
   }

   // Updates the subscribed library with an empty source info, detaching it from the published library.
   @SneakyThrows
   private Phase unsetSubscribedLibrarySourceInfo() {
      // Only subscriptionInfo is populated on the update model, and its SourceInfo is new and
      // empty.
      LibraryModel subscribedLibraryUpdateModel = new LibraryModel();
      SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
      subscriptionInfo.setSourceInfo(new SourceInfo());
      subscribedLibraryUpdateModel.setSubscriptionInfo(subscriptionInfo);

      try (final VapiHandle vapiHandle = vapiHandleFactory.borrow(subscribedLibraryServerGuid,
                                                                  executionContext)) {
         final SubscribedLibrary subscribedLibraryService
                 = vapiHandle.getService(SubscribedLibrary.class);
         final AsyncCallbackFuture<Void> asyncCallback =
                 vapiHandle.createTrackedFuture();

         // Same pattern as the get: async update on the subscriber's server, future registered
         // under its key, handle closed, result read in the next phase.
         subscribedLibraryService.update(subscribedLibraryId.toString(),
                                         subscribedLibraryUpdateModel,
                                         asyncCallback);

         registerFuture(UPDATE_SUBSCRIBED_LIBRARY_FUTURE, asyncCallback);
      }
      return PHASES.phaseUpdateSubscribedLibrarySourceInfoResult();
   }

   /**
    * The record is deleted only after the update succeeds; if the update fails, the task finishes
    * with that error and the subscription record stays.
    */
   public Phase phaseUpdateSubscribedLibrarySourceInfoResult() {
      cancelIfRequested();
      try {
         getFutureResult(UPDATE_SUBSCRIBED_LIBRARY_FUTURE);
      } catch (ExecutionException e) {
         Throwable error = e.getCause();
         logger.error("Failed to unset the source info of subscribed library {} during " +
                      "subscription deletion {} for published library {}.",
                    subscribedLibraryId, subscriptionId, publishedLibraryId, error);
         return finish(error);
      }
      return deleteSubscription();
   }

   /**
    * Shared last step of all three successful paths (after NotFound, after a source mismatch,
    * after the update): removes the record, then finishes with no result.
    */
   private Phase deleteSubscription() {
      subscriptionService.delete(subscriptionId);
      return finish();
   }

   /**
    * Throws instead of returning so that the phase stops at once; called only from the two result
    * phases.
    */
   private void cancelIfRequested() {
      if (isCanceled()) {
         logger.debug("Cancellation request received for delete subscription of published " +
                      "library {}",
                      publishedLibraryId);
         throw new CancellationException();
      }
   }


   @Override
   public void postSuccessAuditEvent(Void result) {
      // Both audit hooks post the same event body from buildAuditEvent, under different event
      // constants.
      eventHelper.postInfoEvent(ContentLibraryEventHelper.EventConstants.DELETE_SUBSCRIPTION,
                                buildAuditEvent());
   }

   @Override
   public void postFailureAuditEvent(ExecutionException executionException) {
      eventHelper.postErrorEvent(ContentLibraryEventHelper.EventConstants.DELETE_SUBSCRIPTION_FAIL,
                                 buildAuditEvent());
   }

   private ContentLibraryAuditEvent buildAuditEvent() {
      // The entity is null when the task failed before phaseBegin assigned it; then only the ids
      // and the published library name are reported.
      if (subscriptionEntity != null) {
         String hostname = subscriptionEntity.getSubscriberVcenterHostname();
         Long httpsPort = subscriptionEntity.getSubscriberVcenterHttpsPort();

         // The task moref is read from hook state under the TASK_MOREF key; the subscribed library
         // details and the subscriber hostname and HTTPS port are added only in this branch.
         return new ContentLibraryAuditEvent.Builder()
                 .targetRef(targetRef)
                 .argTaskId((ManagedObjectReference) getHookState(
                         SimpleTaskActivity.TaskParameters.TASK_MOREF.toString()))
                 .argSubscriptionId(subscriptionId)
                 .argPublishedLibraryId(publishedLibraryId)
                 .argPublishedLibraryName(publishedLibraryName)
                 .argSubscribedLibraryId(subscriptionEntity.getSubscribedLibraryId())
                 .argSubscribedLibraryName(subscribedLibraryName)
                 .argSubscriberVcenterHostname(hostname)
                 .argSubscriberVcenterHttpsPort(httpsPort)
                 .build();
      }

      return new ContentLibraryAuditEvent.Builder()
                 .targetRef(targetRef)
                 .argTaskId((ManagedObjectReference) getHookState(
                         SimpleTaskActivity.TaskParameters.TASK_MOREF.toString()))
                 .argSubscriptionId(subscriptionId)
                 .argPublishedLibraryId(publishedLibraryId)
                 .argPublishedLibraryName(publishedLibraryName)
                 .build();
   }
}
