/*
 * Produces a download URI for one file of a library item by chaining three calls on the download
 * session service. phaseBegin creates a session for the item and registers that future. The next
 * phase takes the resulting session id, starts preparing the named file and hands the id forward
 * as a phase argument. The last phase waits for preparation, looks the file up in the session and
 * finishes with the URI of its download endpoint. Futures are read with getUncheckedFutureResult,
 * so failures in creation or preparation are not caught in this class.
 */
package com.vmware.cl.vcsp.activities;

import com.vmware.cl.sessions.download.DownloadSessionFile;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcsp.exceptions.Errors;
import com.vmware.cl.vcsp.exceptions.VcspException;
import com.vmware.transfer.TransferStatus;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GenerateDownloadLinkActivity extends SimpleActivity<URI> {
   private static final Logger logger = LoggerFactory.getLogger(GenerateDownloadLinkActivity.class);
   private static final GenerateDownloadLinkActivity PHASES = Phases.of(GenerateDownloadLinkActivity.class);

   private static final String CREATE_SESSION_FUTURE = "create-session-future";
   private static final String PREPARE_FILE_FUTURE = "prepare-file-future";

   @Autowired
   private DownloadSessionService downloadSessionService;

   private URI libraryItemId;
   private String fileName;

   public GenerateDownloadLinkActivity() {
   }

   public GenerateDownloadLinkActivity(URI libraryItemId, String fileName) {
      super(ClsIdUtils.generateActivityHandle(), libraryItemId.toString());
      this.libraryItemId = libraryItemId;
      this.fileName = fileName;
   }

   @Override
   public Phase phaseBegin() {
      registerFuture(CREATE_SESSION_FUTURE, downloadSessionService.create(libraryItemId, null, false, false));
      return PHASES.phaseCreateSessionComplete();
   }

   @SuppressWarnings("unused")
   public Phase phaseCreateSessionComplete() {
      // prepareFile needs the session id, so preparation can only start once the create future has
      // completed here.
      URI downloadSessionId = getUncheckedFutureResult(CREATE_SESSION_FUTURE);
      registerFuture(PREPARE_FILE_FUTURE, downloadSessionService.prepareFile(downloadSessionId,
            fileName, false, false));

      // The session id travels as a phase argument rather than a field, since the last phase needs
      // it for getFile.
      return PHASES.phasePrepareFileComplete(downloadSessionId);
   }

   @SuppressWarnings("unused")
   public Phase phasePrepareFileComplete(URI downloadSessionId) {
      getUncheckedFutureResult(PREPARE_FILE_FUTURE);

      DownloadSessionFile sessionFile = downloadSessionService.getFile(downloadSessionId, fileName);
      // A file missing after preparation ends the activity with a VcspException carrying the ERROR
      // status text; the log shows the library item id, not the session id.
      if (sessionFile == null) {
         logger.error("file {} was not found in download session {}", fileName, libraryItemId);
         throw new VcspException(Errors.ENABLE_DOWNLOAD_FAILED_FILE_NOT_FOUND, TransferStatus.ERROR.toString());
      }
      // The endpoint is taken as non-null here; the assert checks it only when assertions are
      // enabled.
      assert sessionFile.getDownloadEndpoint() != null;
      return finish(sessionFile.getDownloadEndpoint().getUri());
   }
}
