/*
 * Downloads each file listed in sourceEndpoints to the file's own href through one transfer
 * session, then records the result on the library item version. phaseBegin clears the on-disk flag
 * of every listed file, builds one TransferItem per file and creates the session asynchronously.
 * The next phase reads the session id, registers this object with the TransferTracker as listener
 * and waits on transferFuture. onTransferSessionUpdate saves storage used and the on-disk flag for
 * each finished file; once no item is in progress, it completes transferFuture and releases the
 * session. phaseGetTransferResults then finishes either cleanly or with an InternalServerError
 * built from the item errors.
 */
package com.vmware.cl.vcsp.activities;

import com.google.common.util.concurrent.SettableFuture;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.impl.VapiUtils;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.transfer.TransferListener;
import com.vmware.cl.transfer.TransferSessionCleaner;
import com.vmware.cl.transfer.TransferTracker;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.transfer.TransferUtils;
import com.vmware.transfer.ItemType;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferEndpointState;
import com.vmware.transfer.TransferItem;
import com.vmware.transfer.TransferItemState;
import com.vmware.transfer.TransferService;
import com.vmware.transfer.TransferStatus;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Downloads files of a library item.
 */
@TransientActivity
public class RetrieveFilesActivity extends SimpleActivity<Void> implements TransferListener {

   private static final Logger logger = LoggerFactory.getLogger(RetrieveFilesActivity.class);


   /**
    * Phase handle for this class; returning PHASES.phaseX() names the phase to run next, while
    * private helpers such as phaseScheduleContentDownload run inside the current phase.
    */
   private static final RetrieveFilesActivity PHASES = Phases.of(RetrieveFilesActivity.class);

   /**
    * Keys under which futures are registered and later read back; the registering phase and the
    * reading phase must use the same string.
    */
   private static final String CREATE_TRANSFER_SESSION_FUTURE = "create-transfer-session-future";
   private static final String TRANSFER_FUTURE = "transfer-future";

   /**
    * Map of file ids to source endpoints.
    */
   private transient Map<URI, TransferEndpoint> sourceEndpoints;

   /**
    * Completed only in onTransferSessionUpdate once an update shows no item in progress;
    * phaseGetTransferResults reads its item list through TRANSFER_FUTURE.
    */
   private transient SettableFuture<List<TransferItemState>> transferFuture = SettableFuture.create();

   @Autowired
   private FileRepository fileRepo;
   @Autowired
   private LibraryItemRepositoryUtil itemRepoUtil;
   @Autowired
   @Qualifier("clTransferService")
   private TransferService transferService;
   @Autowired
   private TransferTracker transferTracker;
   @Autowired
   private TransferSessionCleaner transferSessionCleaner;

   /**
    * Version that each finished file is written to through itemRepoUtil.updateVersion; phaseBegin
    * asserts it is set.
    */
   private URI itemVersionId;

   /**
    * Keys are target hrefs and values are file ids, since transfer updates report targets by URI.
    * Entries are added while building items and removed as each item reports DONE, so a later
    * update that lists the same item as DONE again writes nothing.
    */
   private Map<URI, URI> fileUriIdMap = new HashMap<>();

   /**
    * Leaves sourceEndpoints and itemVersionId null, but phaseBegin needs both set.
    */
   public RetrieveFilesActivity() {
   }

   /**
    * Each key of sourceEndpoints is a file id looked up in fileRepo, and its value is the source
    * that file is downloaded from.
    */
   public RetrieveFilesActivity(URI libraryItemId,
                                Map<URI, TransferEndpoint> sourceEndpoints,
                                URI itemVersionId) {
      super(ClsIdUtils.generateActivityHandle(), libraryItemId);
      this.sourceEndpoints = sourceEndpoints;
      this.itemVersionId = itemVersionId;
   }

   /**
    * A file counts as on disk again only after this transfer reports it DONE, because
    * onTransferSessionUpdate sets the flag back to true at that point.
    */
   @Override
   public Phase phaseBegin() {
      assert itemVersionId != null;
      for (URI fileId : sourceEndpoints.keySet()) {
         FileModel file = fileRepo.findOne(fileId);
         if (file.isOnDisk()) {
            logger.debug("overwriting contents of file {} ", file.getHref());
            file.setOnDisk(false);
            fileRepo.save(file);
         }
      }
      return phaseScheduleContentDownload();
   }

   /**
    * Each file id yields one item: the source comes from sourceEndpoints, the single target is the
    * file's href, and the size comes from the model.
    */
   private Phase phaseScheduleContentDownload() {
      List<TransferItem> items = new ArrayList<>();

      for (URI fileId : sourceEndpoints.keySet()) {
         FileModel file = fileRepo.findOne(fileId);

         assert file.getHref() != null;

         TransferEndpoint endpoint = new TransferEndpoint();
         endpoint.setUri(file.getHref());

         // Maintain a mapping between file URI and file id
         // to query the fileRepository after the file has been retrieved
         fileUriIdMap.put(endpoint.getUri(), file.getId());

         TransferItem item = new TransferItem();
         item.setName(file.getName());
         item.setTargets(Collections.singletonList(endpoint));
         item.setSource(sourceEndpoints.get(fileId));
         item.setSizeInBytes(file.getSize());
         // The item type is derived from the file name alone; only the DISK type affects the disk
         // format below.
         item.setType(TransferUtils.getTransferItemType(file.getName()));
         // For example, a disk file whose href scheme is ds or DS gets THIN; a non-disk item, or a
         // target with any other scheme, gets no disk format set.
         if (ItemType.DISK.equals(item.getType()) && "ds".equalsIgnoreCase(endpoint.getUri().getScheme())) {
            // CL service captures disk space that each disk uses on the backing datastore
            // If the destination endpoint is a datastore, make sure we use the appropriate
            // space capacity when copying the file to the destination datastore
            item.setTargetDiskFormat(TransferItem.DiskFormat.THIN);
         }
         items.add(item);
      }

      return createTransferSession(items);
   }

   /**
    * The session id arrives through asyncCallback and is read under CREATE_TRANSFER_SESSION_FUTURE
    * by phaseGetTransferSessionResult.
    */
   private Phase createTransferSession(List<TransferItem> items) {
      AsyncCallbackFuture<String> asyncCallback = new AsyncCallbackFuture<>();
      // Use a random session id
      transferService.createSession(UUID.randomUUID().toString(), items, asyncCallback,
                                    VapiUtils.getInvocationConfigForOpId());
      registerFuture(CREATE_TRANSFER_SESSION_FUTURE, asyncCallback);
      return PHASES.phaseGetTransferSessionResult();
   }

   /**
    * The tracker is keyed by the session id as a URI, so updates for this session reach
    * onTransferSessionUpdate. Registering transferFuture makes phaseGetTransferResults wait for
    * the final item list.
    */
   public Phase phaseGetTransferSessionResult() {
      String transferSessionId = getUncheckedFutureResult(CREATE_TRANSFER_SESSION_FUTURE);
      logger.debug("created transfer session {} to retrieve files for library item {}", transferSessionId,
                   getEntityId());

      transferTracker.register(URI.create(transferSessionId), this);
      registerFuture(TRANSFER_FUTURE, transferFuture);

      return PHASES.phaseGetTransferResults();
   }

   /**
    * The assert requires buildErrorMessage to produce non-empty text whenever the item list is not
    * successful.
    */
   public Phase phaseGetTransferResults() {
      List<TransferItemState> itemsState = getUncheckedFutureResult(TRANSFER_FUTURE);
      if (!TransferUtils.isSuccessful(itemsState)) {
         String transferErrorMessages = TransferUtils.buildErrorMessage(itemsState);
         assert StringUtils.isNotEmpty(transferErrorMessages);
         return finish(VapiErrorBuilder.build(InternalServerError.class,
                                              MessageKeys.error_while_retrieving_files,
                                              getEntityId(),
                                              transferErrorMessages));
      }

      return finish();
   }

   /**
    * Runs on each update for the session. An item still in progress sets the flag and is skipped.
    * A DONE item whose first target is mapped is persisted; items of any other status leave the
    * models untouched. Only the first target is checked because each item was built with exactly
    * one.
    */
   @Override
   public void onTransferSessionUpdate(URI transferSessionId, List<TransferItemState> itemsState) {
      boolean transferInProgress = false;
      for (TransferItemState itemState : itemsState) {
         if (TransferUtils.isInProgress(itemState.getStatus())) {
            transferInProgress = true;
            continue;
         }
         // If file is successfully retrieved, check if it corresponds to any of the file models
         // of the library item version
         // Persist the file's actual storage usage
         if (TransferStatus.DONE.equals(itemState.getStatus())) {
            // Check if the file is any of the files belonging to this library item version
            if (fileUriIdMap.containsKey(itemState.getTargets().get(0).getUri())) {
               List<FileModel> fileModels = new ArrayList<>();
               TransferEndpointState targetState = itemState.getTargets().get(0);
               URI fileUri = targetState.getUri();
               URI fileId = fileUriIdMap.get(fileUri);
               FileModel file = fileRepo.findOne(fileId);
               // The size becomes the storage actually used at the target, which can differ from
               // the size sent in the request, for example for a THIN disk.
               file.setSize(targetState.getStorageUsed());
               file.setOnDisk(true);
               fileModels.add(file);
               // The version is updated one file at a time, as each file finishes, rather than
               // once at the end.
               itemRepoUtil.updateVersion(itemVersionId, fileModels);
               fileUriIdMap.remove(fileUri);

               logger.info("Transfer session {}: file {} is retrieved as {}.",
                           transferSessionId, file.getName(), file.getHref());
            }
         }
      }

      // Completion is judged per update: a single in-progress item in this list keeps the activity
      // waiting for the next update.
      if (transferInProgress) {
         if (logger.isDebugEnabled()) {
            logger.debug("retrieving content for library item {} (transfer session {}): {}",
                         getEntityId(), transferSessionId, TransferUtils.getTransferStats(itemsState));
         }
      } else {
         logger.debug("retrieving content for library item {} (transfer session {}) has finished: {})",
                      getEntityId(), transferSessionId, TransferUtils.getTransferStats(itemsState));
         // The tracker is unregistered before transferFuture is set, which resumes
         // phaseGetTransferResults; the session is then handed to transferSessionCleaner.
         transferTracker.unregister(transferSessionId);
         transferFuture.set(itemsState);
         transferSessionCleaner.releaseSession(transferSessionId);
      }
   }
}
