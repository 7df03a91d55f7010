/*
 * Builds a new download session for the newest version of a library item as a chain of activity
 * phases, each returning the next one. phaseBegin reads the version, item and file names, stores a
 * DownloadSessionInfoImpl in internalDownloadSessionService under the entity id, and every later
 * phase fetches it from there by that id. When a task is enabled, the activity queues the task,
 * waits for it, registers itself as cancel handler and starts the task before going on. Both paths
 * meet in createTransferSession, then record the transfer session id, attach a progress listener,
 * register with the lease service and finish with the session id. Futures pass between phases
 * under the string keys below.
 */
package com.vmware.cl.sessions.download.impl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.authz.AuthorizationService;
import com.vmware.cl.impl.VapiUtils;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.sessions.SessionLeaseService;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.sessions.download.DownloadSessionState;
import com.vmware.cl.sessions.download.impl.DownloadSessionInfoImpl;
import com.vmware.cl.sessions.download.impl.DownloadSessionServiceImpl;
import com.vmware.cl.sessions.download.impl.InternalDownloadSessionService;
import com.vmware.cl.transfer.TransferListener;
import com.vmware.cl.transfer.TransferTracker;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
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
 * Creates new download session.
 */
@TransientActivity
public class CreateSessionActivity extends SimpleActivity<URI>
   implements CancelationHandler {

   /**
    * Calling a phase method on this reference yields the Phase value naming the next step, which
    * is how every phase below hands over control.
    */
   private static final CreateSessionActivity PHASES =
      Phases.of(CreateSessionActivity.class);
   private static final Logger logger =
      LoggerFactory.getLogger(CreateSessionActivity.class);

   /**
    * Keys under which a phase registers a future and the following phase reads it back, so each
    * pair of calls must use the same constant.
    */
   private static final String CREATE_TASK_FUTURE =
      "create-task-future";
   private static final String CREATE_TRANSFER_SESSION_FUTURE =
      "create-transfer-session-future";
   private static final String START_TASK_FUTURE =
      "start-task-future";
   /**
    * Privilege checked on the library item; holding it turns on direct storage access for the
    * session.
    */
   private static final String[] STORAGE_PRIVILEGES = new String[] {
         "ContentLibrary.ReadStorage" };
   private final static DiagnosticsLogger diagnostics =
      DiagnosticsLoggerFactory.getInstance().getLogger(ComponentType.CLS);

   @Autowired
   private DownloadSessionService downloadSessionService;

   @Autowired
   private InternalDownloadSessionService internalDownloadSessionService;

   @Autowired
   @Qualifier("clTransferService")
   private TransferService transferService;

   @Autowired
   private TaskService taskService;

   @Autowired
   private LibraryItemVersionRepository libraryItemVersionRepository;

   @Autowired
   private LibraryItemRepository libraryItemRepository;

   @Autowired
   private FileRepository fileRepository;

   @Autowired
   private TransferTracker transferTracker;

   @Autowired
   private SessionLeaseService sessionLeaseService;

   @Autowired
   private AuthorizationService authorizationService;

   @Autowired
   private IdUtilityService idUtilityService;

   /**
    * Set only by the four-argument constructor; the no-argument constructor leaves null and false.
    */
   private URI libraryItemId;

   private boolean createTask;

   private boolean hasSecurityContext;

   public CreateSessionActivity() {
   }

   public CreateSessionActivity(
      URI libraryItemId,
      URI id,
      boolean createTask,
      boolean hasSecurityContext) {
      // The handle joins "create-", the session id and the item id before being made unique, while
      // the id itself becomes the entity id that getEntityIdAsUri returns in every phase.
      super(
         ClsIdUtils.generateUniqueActivityHandle(
            "create-" + id + "-" + libraryItemId), id);

      this.libraryItemId = libraryItemId;
      this.createTask = createTask;
      this.hasSecurityContext = hasSecurityContext;
   }

   public Phase phaseBegin() {
      URI sessionId = getEntityIdAsUri();

      // Sorted newest first by creation date, so index 0 below is the latest version.
      List<LibraryItemVersionModel> versions =
         this.libraryItemVersionRepository.findByLibraryItemIdOrderByCreationDateDesc(
            this.libraryItemId);

      // With assertions disabled an item with no versions reaches get(0) and throws
      // IndexOutOfBoundsException.
      assert (versions.size() > 0);

      LibraryItemVersionModel versionModel = versions.get(0 /* latest version */);
      // The item is looked up through the version's item id, and its library id is copied onto the
      // session.
      LibraryItemModel itemModel =
         this.libraryItemRepository.findOne(versionModel.getLibraryItemId());
      assert (itemModel != null);

      List<FileModel> fileList =
         this.fileRepository.findByLibraryItemVersionId(versionModel.getId());
      assert (fileList != null);

      // create download session
      DownloadSessionInfoImpl session = new DownloadSessionInfoImpl();
      session.setId(sessionId);
      session.setState(DownloadSessionState.ACTIVE);

      Date now = new Date();
      session.setCreationDate(now);
      this.internalDownloadSessionService.renewLease(session);

      session.setLibraryItemContentVersion(versionModel.getContentVersion());
      session.setLibraryItemId(versionModel.getLibraryItemId());
      session.setLibraryItemVersionId(versionModel.getId());
      session.setLibraryId(itemModel.getLibraryId());
      session.setClientProgress(0);
      session.setServerProgress(0);
      session.setTaskEnabled(this.createTask);

      // Without a security context the user id is never set and direct storage access stays at its
      // default.
      if (this.hasSecurityContext) {
         session.setUserId(SecurityContextHolder.getUsername());

         boolean hasAdminPrivilege = hasAdminAccess(
            session.getLibraryItemId(),
            session.getUserId(),
            SecurityContextHolder.getGroupNames());

         session.setDirectStorageAccess(hasAdminPrivilege);
      }

      // Only the names of the chosen version's files are kept, wrapped as an unmodifiable list.
      List<String> fileNameList = new ArrayList<>();
      for (FileModel fileModel : fileList) {
         fileNameList.add(fileModel.getName());
      }

      session.setExistingFiles(Collections.unmodifiableList(fileNameList));

      // Inserted before branching so every later phase can fetch the same object by entity id.
      this.internalDownloadSessionService.insertSession(sessionId, session);

      // check if we need to create task for the download session.
      if (session.isTaskEnabled()) {
         // The task path runs four extra phases and then calls createTransferSession, the same
         // step the direct path takes below.
         return PHASES.phaseCreateTask();
      }

      // create transfer service session
      return createTransferSession();
   }

   @SuppressWarnings("unused")
   public Phase phaseCreateTask() {
      DownloadSessionInfoImpl session =
         this.internalDownloadSessionService.getSession(getEntityIdAsUri());

      // The task's target name comes from the item named in the constructor, while its reference
      // comes from idUtilityService.
      LibraryItemModel targetItemModel =
         this.libraryItemRepository.findOne(this.libraryItemId);
      assert (targetItemModel != null);

      ManagedObjectReference libraryItemMoRef =
         this.idUtilityService.toLibraryItemMoref(this.libraryItemId);

      // The task id is the session id string, so DeleteSessionActivity can complete the same task
      // later from the same URI.
      ListenableFuture<ManagedObjectReference> future =
         this.taskService.queueTask(
            getTaskId(getEntityIdAsUri()),
            "com.vmware.content.LibraryItem.FetchContent",
            session.getUserId(),
            libraryItemMoRef,
            targetItemModel.getName(),
            true,
            true);

      registerFuture(CREATE_TASK_FUTURE, future);

      return PHASES.phaseWaitForCreateTask();
   }

   @SuppressWarnings("unused")
   public Phase phaseWaitForCreateTask() {
      // wait for the task creation to finish.
      getUncheckedFutureResult(CREATE_TASK_FUTURE);

      // add cancel handler for the corresponding task
      this.taskService.addCancelHandler(
         getTaskId(getEntityIdAsUri()),
         this);

      return PHASES.phaseStartTask();
   }

   @SuppressWarnings("unused")
   public Phase phaseStartTask() {
      ListenableFuture<Void> future =
         this.taskService.startTask(getTaskId(getEntityIdAsUri()));

      registerFuture(START_TASK_FUTURE, future);

      return PHASES.phaseWaitForStartTask();
   }

   @SuppressWarnings("unused")
   public Phase phaseWaitForStartTask() {
      // wait for the task start to finish.
      getUncheckedFutureResult(START_TASK_FUTURE);

      logger.debug(
         "Download task {} is started",
         getTaskId(getEntityIdAsUri()));

      // create transfer service session
      return createTransferSession();
   }

   /**
    * Reached from phaseBegin when no task is wanted and from phaseWaitForStartTask otherwise; it
    * creates a transfer session named by the session id with an empty item list.
    */
   private Phase createTransferSession() {
      URI sessionId = getEntityIdAsUri();

      AsyncCallbackFuture<String> future = new AsyncCallbackFuture<>();

      this.transferService.createSession(
         sessionId.toString(),
         Collections.emptyList(),
         future,
         VapiUtils.getInvocationConfigForOpId());

      registerFuture(CREATE_TRANSFER_SESSION_FUTURE, future);

      return PHASES.phaseGetTransferSessionResult();
   }

   @SuppressWarnings("unused")
   public Phase phaseGetTransferSessionResult() {
      URI sessionId = getEntityIdAsUri();

      // The returned string is parsed with URI.create, which throws IllegalArgumentException if it
      // is not a valid URI.
      String transferSessionId = getUncheckedFutureResult(
         CREATE_TRANSFER_SESSION_FUTURE);
      logger.debug(
         "created transfer session {} for download session {}",
         transferSessionId,
         sessionId);

      DownloadSessionInfoImpl session =
         this.internalDownloadSessionService.getSession(sessionId);
      session.setTransferSessionId(URI.create(transferSessionId));

      // Must follow setTransferSessionId, since trackTransfers asserts that the id is present and
      // registers under it.
      trackTransfers(session);

      return PHASES.phaseMakeSessionVisible();
   }

   @SuppressWarnings("unused")
   public Phase phaseMakeSessionVisible() {
      URI sessionId = getEntityIdAsUri();

      DownloadSessionInfoImpl session =
         this.internalDownloadSessionService.getSession(sessionId);

      // register session id to lease management service
      this.sessionLeaseService.register(
         sessionId,
         (DownloadSessionServiceImpl) this.downloadSessionService);

      logger.debug(
         "created download session {} for library item {} with version id {} (content version: {})",
         session.getId(),
         session.getLibraryItemId(),
         session.getLibraryItemVersionId(),
         session.getLibraryItemContentVersion());

      // Sampled after the insert in phaseBegin, so the active count includes this session, and the
      // total counter rises once per created session.
      diagnostics.sample("sessions.download.active",
         Unit.COUNT,
         this.internalDownloadSessionService.getSessionCount());
      diagnostics.increment("sessions.download.total",
          Unit.COUNTER);

      // The activity's result is the download session id.
      return finish(sessionId);
   }

   /**
    * True only when the authorization service reports that the user or one of the groups holds
    * STORAGE_PRIVILEGES on the item.
    */
   private boolean hasAdminAccess(
      URI itemId,
      String userId,
      List<String> groupIds) {

      return this.authorizationService.hasPrivileges(
         itemId,
         AuthorizationService.EntityType.LIBRARY_ITEM,
         userId,
         groupIds,
         STORAGE_PRIVILEGES);
   }

   /**
    * The listener captures this session object and forwards every state list for the transfer
    * session to updateFileTransferProgress.
    */
   private void trackTransfers(final DownloadSessionInfoImpl session) {

      assert (session.getTransferSessionId() != null);

      this.transferTracker.register(
         session.getTransferSessionId(),
         new TransferListener() {
            @Override
            public void onTransferSessionUpdate(
               URI sessionId,
               List<TransferItemState> itemsState) {
               CreateSessionActivity.this.internalDownloadSessionService.updateFileTransferProgress(
                  session,
                  itemsState);
            }
         });
   }

   /**
    * Invoked for the task id registered in phaseWaitForCreateTask and delegated unchanged.
    */
   @Override
   public void cancel(String taskId) {
      this.internalDownloadSessionService.cancel(taskId);
   }

   /**
    * Maps the session URI to its string form, the same mapping DeleteSessionActivity uses.
    */
   private String getTaskId(URI sessionId) {
      return sessionId.toString();
   }
}
