/*
 * Builds a new update session for a library item as a chain of activity phases and finishes with
 * the session id. phaseBegin locks the item and fills an UpdateSessionInfoImpl from the item's
 * newest version and its files. A content-changing session first gets a transfer session, whose
 * item-state updates then feed file progress and preview info; after that the session is inserted.
 * When a task is wanted, it is queued, given this activity as cancel handler and started before
 * the session is registered for leasing. Failures after the lock are recorded in the shared
 * thrownException field and routed to phaseCleanup, which releases the lock and any stored
 * session.
 */
package com.vmware.cl.sessions.update.impl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.impl.VapiUtils;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.sessions.SessionLeaseService;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.sessions.update.UpdateSessionState;
import com.vmware.cl.sessions.update.impl.InternalUpdateSessionService;
import com.vmware.cl.sessions.update.impl.UpdateSessionInfoImpl;
import com.vmware.cl.sessions.update.impl.UpdateSessionServiceImpl;
import com.vmware.cl.transfer.TransferListener;
import com.vmware.cl.transfer.TransferSessionCleaner;
import com.vmware.cl.transfer.TransferTracker;
import com.vmware.cl.typeadapter.BaseTypeAdapter;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.content.library.item.updatesession.WarningBehavior;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.ResourceBusy;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vdcs.activation.CancelationHandler;
import com.vmware.vdcs.task.TaskService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.common.impl.SecurityContextHolder;
import com.vmware.vsphere.vcde.diagnostics.ComponentType;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLogger;
import com.vmware.vsphere.vcde.diagnostics.DiagnosticsLoggerFactory;
import com.vmware.vsphere.vcde.diagnostics.Unit;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Creates update session.
 */
@TransientActivity
public class CreateSessionActivity extends SimpleActivity<URI> implements CancelationHandler {
   /**
    * Phase methods are called on this static handle, not on the running instance, so it names the
    * next phase for the activity framework rather than running it; private helpers such as
    * insertSession and createTransferSession are called directly and run inside the calling phase.
    */
   private static final CreateSessionActivity PHASES = Phases.of(CreateSessionActivity.class);

   private static final DiagnosticsLogger diagnostics = DiagnosticsLoggerFactory.getInstance().
               getLogger(ComponentType.CLS);
   private static final Logger logger = LoggerFactory.getLogger(CreateSessionActivity.class);

   /**
    * Keys under which one phase registers a future so that the following phase can fetch its
    * result with getUncheckedFutureResult.
    */
   private static final String CREATE_TASK_FUTURE = "create-task-future";
   private static final String CREATE_TRANSFER_SESSION_FUTURE = "create-transfer-session-future";
   private static final String START_TASK_FUTURE = "start-task-future";

   @Autowired
   private UpdateSessionService updateSessionService;
   @Autowired
   private InternalUpdateSessionService internalUpdateSessionService;
   @Autowired
   private LibraryItemVersionRepository libraryItemVersionRepository;
   @Autowired
   private LibraryItemRepository libraryItemRepository;
   @Autowired
   private FileRepository fileRepository;
   @Autowired
   private SessionLeaseService sessionLeaseService;
   @Autowired
   private TaskService taskService;
   @Autowired
   @Qualifier("clTransferService")
   private TransferService transferService;
   @Autowired
   private TransferTracker transferTracker;
   @Autowired
   private TransferSessionCleaner transferSessionCleaner;
   @Autowired
   private IdUtilityService idUtilityService;
   @Autowired
   private FeatureManager featureManager;

   /**
    * libraryItemId is both locked in phaseBegin and unlocked in phaseCleanup, so the two always
    * refer to the same item.
    */
   private URI libraryItemId;
   private boolean createTask;
   private boolean isContentChanging;
   private String contentVersion;
   // A temporary variable holding any exception that occurred within any phase. If any
   // of the phases fails, it proceeds to phaseCleanup, which cleans up and then calls
   // finish(thrownException).
   private Exception thrownException;
   /**
    * Built in phaseBegin and carried across phases; insertSession stores it, while phaseCreateTask
    * and phaseMakeSessionVisible read the stored copy back through internalUpdateSessionService.
    */
   private UpdateSessionInfoImpl session;
   /**
    * Empty by default for the no-argument constructor; the full constructor replaces it with the
    * caller's list.
    */
   private List<WarningBehavior> warningBehaviorList = Collections.emptyList();

   public CreateSessionActivity() {
   }

   /**
    * Creates the sessions activity.
    * @param libraryItemId library item to be updated.
    * @param sessionId session id that unique identifies the session.
    * @param createTask create session along with associated task.
    * @param isContentChanging whether the session is for changing item's content.
    * @param contentVersion library item content version.
    * @param warningBehaviorList warning behavior list that was passed in create session.
    */
   public CreateSessionActivity(URI libraryItemId, URI sessionId, boolean createTask,
                                boolean isContentChanging, String contentVersion,
                                List<WarningBehavior> warningBehaviorList) {
      // The handle combines the session and item ids; sessionId becomes the entity id that later
      // phases read back with getEntityIdAsUri.
      super(ClsIdUtils.generateUniqueActivityHandle("create-" + sessionId + "-" + libraryItemId),
            sessionId);

      this.libraryItemId = libraryItemId;
      this.createTask = createTask;
      this.isContentChanging = isContentChanging;
      this.contentVersion = contentVersion;
      this.warningBehaviorList = warningBehaviorList;
   }

   public Phase phaseBegin() {
      // Lock item during this activity.
      if (!internalUpdateSessionService.tryLockLibraryItem(libraryItemId)) {
         ResourceBusy error = VapiErrorBuilder.build(ResourceBusy.class,
               MessageKeys.concurrent_update, libraryItemId);
         // The lock is another session's, so this finishes with the ResourceBusy error without
         // phaseCleanup, which would unlock the item.
         logger.debug("Failed to create update session. ", error);
         return finish(error);
      }
      // The OVA support flag is read once here and fixed into the session object.
      session = new UpdateSessionInfoImpl(featureManager.isEnabled(Feature.OVA_SUPPORT));
      URI sessionId = getEntityIdAsUri();
      try {
         // Get the latest version of the item
         List<LibraryItemVersionModel> versionModels =
               libraryItemVersionRepository.findByLibraryItemIdOrderByCreationDateDesc(
                     libraryItemId);
         // Versions arrive newest first, so index 0 is the latest; with assertions disabled, an
         // empty list makes get(0) throw instead, and the catch below sends that to phaseCleanup.
         assert versionModels.size() > 0;
         LibraryItemVersionModel versionModel = versionModels.get(0);

         // Get the id of the library that the item belongs to
         LibraryItemModel itemModel =
               libraryItemRepository.findOne(versionModel.getLibraryItemId());
         assert itemModel != null;

         // Get information about the existing files in the version
         List<FileModel> existingFiles = fileRepository.findByLibraryItemVersionId(
               versionModel.getId());
         assert existingFiles != null;

         // Assign values to the session
         session.setId(sessionId);
         session.setState(UpdateSessionState.ACTIVE);
         Date now = new Date();
         session.setCreationDate(now);
         // The lease is extended on the session object only after its id, state and creation date
         // have been set.
         internalUpdateSessionService.extendLease(session);

         // The item and library ids are copied from the stored version and item records, not from
         // the constructor argument.
         session.setLibraryItemId(versionModel.getLibraryItemId());
         session.setItemType(itemModel.getType());
         session.setLibraryItemContentVersion(versionModel.getContentVersion());
         session.setLibraryItemVersionId(versionModel.getId());
         session.setLibraryId(itemModel.getLibraryId());
         session.setClientProgress(0);
         session.setServerProgress(0);
         session.setTaskEnabled(createTask);
         session.setContentChanging(isContentChanging);
         session.setContentVersion(contentVersion);
         // The session is owned by the user of the current security context, and phaseCreateTask
         // later reads this value as the task owner.
         session.setUserId(SecurityContextHolder.getUsername());
         session.updateWarningBehavior(warningBehaviorList);

         // Create default preview information
         PreviewInfo info = BaseTypeAdapter.createAndInitPreviewInfo();
         session.setPreviewInfo(info);

         // Save names of the existing files
         List<String> existingFileNames = new ArrayList<>();
         for (FileModel file: existingFiles) {
            existingFileNames.add(file.getName());
         }
         // Only the names are kept, in a read-only list, as a snapshot of the files the item held
         // when the session opened.
         session.setExistingFiles(Collections.unmodifiableList(existingFileNames));

         // Create a transfer session if the session is changing content,
         // otherwise create session information in database
         if (isContentChanging) {
            return createTransferSession();
         } else {
            return insertSession();
         }
      } catch (Exception e) {
         // Failures caught here happen before insertSession stores the session, so phaseCleanup
         // finds no stored session and mainly has the item lock to release.
         thrownException = e;
         logger.debug("session {} creation failed", sessionId, e);
         return PHASES.phaseCleanup();
      }
   }

   /**
    * Insert session information into database.
    */
   @SuppressWarnings("finally")
   private Phase insertSession() {
      try {
         // Insert session information into database
         internalUpdateSessionService.insertSession(session.getId(), session);
         logger.debug("Created new session {} for library item {}",
                      session.getId(), session.getLibraryItemId());
         // Without a task, the four task phases are skipped and the session is made visible at
         // once.
         if (session.isTaskEnabled()) {
            return PHASES.phaseCreateTask();
         } else {
            return PHASES.phaseMakeSessionVisible();
         }
      } catch (Exception e) {
         thrownException = e;
         logger.debug("session {} creation failed", session.getId(), e);
         return PHASES.phaseCleanup();
      }
   }

   /**
    * Create task for an update session.
    */
   @SuppressWarnings("finally")
   public Phase phaseCreateTask() {
      try {
         // create task.

         URI sessionId = getEntityIdAsUri();

         // The task id is the session id string, so the task, its cancel handler and the progress
         // update all key on the same value.
         String taskId = getTaskId(sessionId);
         String userId = internalUpdateSessionService.getSession(sessionId).getUserId();
         LibraryItemModel targetItem = libraryItemRepository.findOne(this.libraryItemId);
         assert targetItem != null;
         ManagedObjectReference itemMoref =
               idUtilityService.toLibraryItemMoref(this.libraryItemId);

         ListenableFuture<ManagedObjectReference> createTaskFuture =
               taskService.queueTask(taskId,
                                     "com.vmware.content.LibraryItem.UploadContent",
                                     userId,
                                     itemMoref,
                                     targetItem.getName(),
                                     true,
                                     true);

         registerFuture(CREATE_TASK_FUTURE, createTaskFuture);
         return PHASES.phaseWaitForCreateTask();
      } catch (Exception e) {
         thrownException = e;
         return PHASES.phaseCleanup();
      }
   }

   /**
    * Wait for the task to be created and register the cancel handler.
    */
   public Phase phaseWaitForCreateTask() {
      try {
         // Wait for the task to be created.
         getUncheckedFutureResult(CREATE_TASK_FUTURE);

         // The cancel handler is attached only after the create-task future resolves; a cancel on
         // the task then reaches cancel(String) below.
         taskService.addCancelHandler(getTaskId(getEntityIdAsUri()), this);

         return PHASES.phaseStartTask();
      } catch (Exception e) {
         thrownException = e;
         return PHASES.phaseCleanup();
      }
   }

   /**
    * Start the task.
    */
   @SuppressWarnings("finally")
   public Phase phaseStartTask() {
      try {
         // Start the task.
         URI sessionId = getEntityIdAsUri();
         ListenableFuture<Void> startTaskFuture = taskService.startTask(getTaskId(sessionId));

         registerFuture(START_TASK_FUTURE, startTaskFuture);
         return PHASES.phaseWaitForStartTask();
      } catch (Exception e) {
         thrownException = e;
         return PHASES.phaseCleanup();
      }
   }

   /**
    * Wait for task to start.
    */
   @SuppressWarnings("finally")
   public Phase phaseWaitForStartTask() {
      try {
         // Let task start.
         getUncheckedFutureResult(START_TASK_FUTURE);

         return PHASES.phaseMakeSessionVisible();
      } catch (Exception e) {
         thrownException = e;
         return PHASES.phaseCleanup();
      }
   }

   /**
    * Opens for access and returns the session id.
    */
   @SuppressWarnings("finally")
   public Phase phaseMakeSessionVisible() {
      // Opens for access and returns the session id.
      try {
         URI sessionId = getEntityIdAsUri();
         // This local copy shadows the field and is the session as stored by insertSession.
         UpdateSessionInfoImpl session = internalUpdateSessionService.getSession(sessionId);

         // Make session visible.
         sessionLeaseService.register(sessionId, (UpdateSessionServiceImpl) updateSessionService);
         logger
               .debug("Finished creating update session {} for library item {} with"
                           + " version id {} (content version: {})", session.getId(),
                      session.getLibraryItemId(), session.getLibraryItemVersionId(),
                      session.getLibraryItemContentVersion());
         // The active sessions are sampled as a gauge, while the total is a counter raised once
         // per created session.
         diagnostics.sample("sessions.update.active", Unit.COUNT,
                            internalUpdateSessionService.getSessionCount());
         diagnostics.increment("sessions.update.total", Unit.COUNTER);
         taskService.setProgress(getTaskId(sessionId), 1);

         // The session id becomes the activity's result.
         return finish(sessionId);
      } catch (Exception e) {
         thrownException = e;
         return PHASES.phaseCleanup();
      }
   }

   /**
    * Cleanup when encountering exceptions.
    */
   public Phase phaseCleanup() {
      // Unlock the library item
      internalUpdateSessionService.unlockLibraryItem(libraryItemId);

      // Clean up session and its transfer session if any
      UpdateSessionInfoImpl session = null;
      // A missing session means the failure came before insertSession, so only the unlock above
      // applies.
      try {
         session = internalUpdateSessionService.getSession(getEntityIdAsUri());
      } catch (SessionNotFoundException e) {
         // Ignore
      }

      if (session != null && session.getId() != null) {
         // remove session
         URI sessionId = session.getId();
         internalUpdateSessionService.removeSession(sessionId);
         sessionLeaseService.unregister(sessionId);

         // release transfer session
         if (session.getTransferSessionId() != null) {
            transferSessionCleaner.releaseSession(session.getTransferSessionId());
         }
      }

      // Finishes with the failure recorded by whichever phase routed here.
      return finish(thrownException);
   }

   /**
    * Create a transfer session if the session is changing content.
    */
   private Phase createTransferSession() {
      URI sessionId = session.getId();
      URI transferSessionId = session.getTransferSessionId();
      // A transfer session id already on the session skips creation and goes straight to
      // insertSession.
      if (transferSessionId == null) {
         AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
         // The transfer session is named by the update session id and starts with no items; its id
         // arrives through the callback future.
         transferService.createSession(sessionId.toString(),
                                       Collections.emptyList(),
                                       asyncCallback,
                                       VapiUtils.getInvocationConfigForOpId());
         registerFuture(CREATE_TRANSFER_SESSION_FUTURE, asyncCallback);
         return PHASES.phaseGetTransferSessionResult();
      } else {
         logger.debug("Transfer session {} is already created for update session {}",
                      transferSessionId,
                      sessionId);
         return insertSession();
      }
   }

   /**
    * Assign transfer session id to the session and track the session.
    */
   public Phase phaseGetTransferSessionResult() {
      URI sessionId = getEntityIdAsUri();
      try {
         // The future yields the transfer session id as a string that is parsed into a URI; a
         // malformed value makes URI.create throw, which leads to phaseCleanup.
         String transferSessionId = getUncheckedFutureResult(CREATE_TRANSFER_SESSION_FUTURE);
         session.setTransferSessionId(URI.create(transferSessionId));
         logger.debug("created transfer session {} for update session {}, library item {}",
                      transferSessionId, sessionId, session.getLibraryItemId());

         // Track the transfer session
         trackTransfers(session);
      } catch (Exception e) {
         thrownException = e;
         logger.debug("session {} creation failed", sessionId, e);
         return PHASES.phaseCleanup();
      }
      // Reached only on success, after the transfer id is set, so the inserted session carries it.
      return insertSession();
   }

   /**
    * Track transfers of a session.
    */
   private void trackTransfers(final UpdateSessionInfoImpl session) {
      // Requires the transfer session id set by phaseGetTransferSessionResult.
      assert session.getTransferSessionId() != null;

      // On each transfer update, the items' states go first to file progress and then to preview
      // population, both for the session object captured here.
      transferTracker.register(session.getTransferSessionId(), new TransferListener() {
         @Override
         public void onTransferSessionUpdate(URI transferSessionId,
                                             List<TransferItemState> itemsState) {
            // Update the state of files in the session
            internalUpdateSessionService.updateFileTransferProgress(session, itemsState);
            // Update preview information if applicable
            internalUpdateSessionService.populatePreviewInfo(session.getId(), itemsState);
         }
      });
   }

   @Override
   public void cancel(String taskId) {
      // Cancellation is delegated by task id, which equals the session id string.
      internalUpdateSessionService.cancel(taskId);
   }

   private String getTaskId(URI sessionId) {
      return sessionId.toString();
   }
}
