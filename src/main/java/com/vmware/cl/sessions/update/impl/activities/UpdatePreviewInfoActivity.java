/*
 * Computes preview information for an update session from the transfer states of its items, stores
 * it on the session and finishes with the new PreviewInfo. updatePreviewInfo chooses a type
 * adapter from the session's item type; without a type or an adapter, it returns the session's
 * existing preview info, marked NOT_APPLICABLE when any item states exist. Otherwise it reads
 * optional file contents through the adapter and starts the preview future. phaseGetAndCacheResult
 * waits for that future and either saves the result or fails the session. A session already in
 * ERROR finishes with no result.
 */
package com.vmware.cl.sessions.update.impl.activities;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.UpdateSessionState;
import com.vmware.cl.sessions.update.impl.InternalUpdateSessionService;
import com.vmware.cl.sessions.update.impl.UpdateSessionInfoImpl;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.typeadapters.TypeAdapterService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.cl.utils.file.FileUtils;
import com.vmware.content.library.item.updatesession.PreviewInfo;
import com.vmware.transfer.TransferItemState;
import com.vmware.vcde.common.services.exceptions.CertificateValidationException;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Updates the preview information for a session.
 */
@TransientActivity
public class UpdatePreviewInfoActivity extends SimpleActivity<PreviewInfo> {
   private static final Logger logger = LoggerFactory.getLogger(UpdatePreviewInfoActivity.class);

   private static final UpdatePreviewInfoActivity PHASES =
         Phases.of(UpdatePreviewInfoActivity.class);

   private static final String UPDATE_PREVIEW_INFO_FUTURE = "update-preview-info-future";

   @Autowired private TypeAdapterManager typeAdapterManager;
   @Autowired private TypeAdapterService typeAdapterService;
   @Autowired private InternalUpdateSessionService internalUpdateSessionService;

   /**
    * Set only by the full constructor; the no-argument constructor leaves them null.
    */
   private URI sessionId = null;
   private URI libraryItemId = null;
   private List<TransferItemState> itemsState = null;

   public UpdatePreviewInfoActivity() {
   }

   /**
    * @param sessionId UUID of the session.
    * @param libraryItemId libraryItemId of the new version.
    * @param itemsState a list of TransferItemState objects for the session.
    */
   public UpdatePreviewInfoActivity(URI sessionId, URI libraryItemId,
                                    List<TransferItemState> itemsState) {
      // Both the handle and the entity id are freshly generated, so this activity's entity id is
      // unrelated to the session id kept in the field.
      super(ClsIdUtils.generateUniqueActivityHandle("PreviewInfo-" + sessionId + "-"
                                               + ClsIdUtils.generateActivityHandle()),
            ClsIdUtils.generateActivityHandle());

      this.sessionId = sessionId;
      this.libraryItemId = libraryItemId;
      this.itemsState = itemsState;
   }

   public Phase phaseBegin() {
      return updatePreviewInfo();
   }

   /**
    * Updates the preview information.
    */
   @SuppressWarnings("finally")
   private Phase updatePreviewInfo() {
      UpdateSessionInfoImpl session = internalUpdateSessionService.getSession(sessionId);

      if (UpdateSessionState.ERROR == session.getState()) {
         // The session has failed; finish without updating the preview information.
         return finish();
      }

      // Get the type of the item and then the proper type adapter
      String itemType = session.getItemType();
      // A null or empty type (StringUtils.isEmpty covers both) ends the same way as an unknown
      // type below.
      if (StringUtils.isEmpty(itemType)) {
         PreviewInfo info = session.getPreviewInfo();
         // With no item states, the existing preview state is left as it is; a list holding even
         // one state turns it NOT_APPLICABLE.
         if (itemsState.size() > 0) {
            info.setState(PreviewInfo.State.NOT_APPLICABLE);
         }
         return finish(info);
      }
      TypeAdapter adapter = typeAdapterManager.lookup(itemType);

      // Type adapter may not exist if the item type is unknown (e.g. an item of non-supported type)
      if (adapter == null) {
         PreviewInfo info = session.getPreviewInfo();
         if (itemsState.size() > 0) {
            info.setState(PreviewInfo.State.NOT_APPLICABLE);
         }
         return finish(info);
      }

      // The adapter and the item states decide which optional file contents are gathered, and the
      // resulting map is passed to the preview computation together with the session.
      Map<String, String> optionalFileInfoMap =
            FileUtils.getOptionalFilesContent(adapter, itemsState);

      logger.debug("Generating preview for library item {} in session {}.",
                   libraryItemId, sessionId);

      // Update the preview information
      Future<PreviewInfo> previewInfoFuture =
            typeAdapterService.getPreviewInfo(session, optionalFileInfoMap);
      registerFuture(UPDATE_PREVIEW_INFO_FUTURE, previewInfoFuture);

      return PHASES.phaseGetAndCacheResult();
   }

   @SuppressWarnings("finally")
   public Phase phaseGetAndCacheResult() {
      PreviewInfo previewInfo = null;
      try {
         // getFutureResult rethrows a failure of the preview computation as an ExecutionException,
         // and its cause is unwrapped and checked below.
         previewInfo = getFutureResult(UPDATE_PREVIEW_INFO_FUTURE);
      } catch (ExecutionException e) {
         Throwable cause = ExceptionUtils.unwrap(e);
         // A deleted session is not treated as an error: the activity finishes without a result.
         if (cause instanceof SessionNotFoundException) {
            logger.warn("The session {} has been deleted", sessionId);
            return finish();
         } else if (cause instanceof CertificateValidationException) {
            CertificateValidationException ex = (CertificateValidationException) cause;
            logger.error("Certificate validation failed for session {}, because: {}",
                         sessionId,
                         ex.getCertValidationResult().toString());
            // The failure message is the localizable certificate error built from the validation
            // result's error messages, taken in its default text.
            String errMsg = MessageKeys.certificate_validation_error
                  .getLocalizable(ex.getCertValidationResult().getErrorMessages())
                  .getDefaultMessage();
            internalUpdateSessionService.failIfNotInErrorState(sessionId, errMsg);
            return finish();
         } else {
            // Any other cause fails the session with that cause's message; in every failure branch
            // the activity itself finishes without a result instead of with the error.
            internalUpdateSessionService.failIfNotInErrorState(sessionId, cause.getMessage());
            return finish();
         }
      }

      assert previewInfo != null;

      // The session is read again after the wait, and a null session ends the activity without
      // storing the preview.
      UpdateSessionInfoImpl session = internalUpdateSessionService.getSession(sessionId);
      if (session == null) {
         logger.warn("Session for {} is null, skip preview info update.", sessionId);
         return finish();
      }

      // Caches the preview on the session so that later reads of the session return it.
      session.setPreviewInfo(previewInfo);

      logger.debug("Preview information {} is set for session {}.",
                   previewInfo.toString(), sessionId);

      // The same PreviewInfo that was stored on the session is returned as the activity's result.
      return finish(previewInfo);
   }
}
