/*
 * Starts preparing one file of a download session and returns the file's info as it stands right
 * after the request. phaseBegin checks in order that the session exists, that the file is listed
 * among its existing files, and that a DIRECT endpoint is requested only when the session has
 * direct storage access. Only then does it call prepareFile. An unknown session and an unlisted
 * file are returned through finish, while missing direct access and an illegal session state are
 * thrown.
 */
package com.vmware.cl.activities.sessions.download.file;

import com.vmware.cl.activities.sessions.download.converters.DownloadSessionFileConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.download.DownloadSessionFile;
import com.vmware.cl.sessions.download.DownloadSessionInfo;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.sessions.download.IllegalDownloadSessionStateException;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vapi.std.errors.Unauthorized;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity for preparing a file for a download session
 *
 */
public class PrepareDownloadFileActivity extends SimpleActivity<FileTypes.Info> {

   @Autowired
   private DownloadSessionService downloadSessionService;

   @Autowired
   private DownloadSessionFileConverter downloadSessionFileConverter;

   /**
    * File to prepare and requested endpoint type, both set only by the argument constructor.
    */
   private String fileName;
   private FileTypes.EndpointType endpointType;

   public PrepareDownloadFileActivity() {
   }

   public PrepareDownloadFileActivity(AsyncContext<FileTypes.Info> asyncContext, URI sessionId, String fileName,
         FileTypes.EndpointType endpointType) {
      super(ClsIdUtils.generateActivityHandle(), sessionId);
      // A null file name is caught here only when assertions are enabled.
      assert fileName != null;
      this.fileName = fileName;
      this.endpointType = endpointType;
   }

   public Phase phaseBegin() {
      final URI sessionId = getEntityIdAsUri();

      final DownloadSessionInfo session;
      try {
         session = downloadSessionService.getSessionInfo(sessionId);
      } catch (SessionNotFoundException e) {
         return finish(new NotFound());
      }

      if (!session.getExistingFiles().contains(fileName)) {
         return finish(
               VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.download_session_invalid_file_argument,
                     fileName));
      }

      // Any endpoint type other than DIRECT, including null, means a non-direct preparation.
      final boolean direct = FileTypes.EndpointType.DIRECT.equals(endpointType);
      if (direct && !session.hasDirectStorageAccess()) {
         // Thrown rather than finished, unlike the NotFound and InvalidArgument results above.
         throw new Unauthorized();
      }

      try {
         downloadSessionService.prepareFile(sessionId, fileName, direct, true);
      } catch (IllegalDownloadSessionStateException sessionStateException) {
         // The state exception becomes an InvalidArgument built with the same two message keys
         // that IllegalDownloadSessionStateExceptionConverter uses, but here the raw internal
         // state is passed instead of the converted model state.
         if (sessionStateException.getReason() == null) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                  MessageKeys.download_session_invalid_state_for_operation,
                  sessionStateException.getOperationName(), sessionStateException.getActualState());
         }
         throw VapiErrorBuilder.build(InvalidArgument.class,
               MessageKeys.download_session_invalid_state_for_operation_reason,
               sessionStateException.getOperationName(), sessionStateException.getActualState(),
               sessionStateException.getReason());
      }

      // The file is read back after prepareFile, so the returned info reflects the preparation
      // just requested; the result goes straight to the converter.
      final DownloadSessionFile file = downloadSessionService.getFile(sessionId, fileName);
      return finish(downloadSessionFileConverter.convert(file));
   }
}
