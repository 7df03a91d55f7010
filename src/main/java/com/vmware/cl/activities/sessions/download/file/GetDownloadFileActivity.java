/*
 * Returns the info for one named file in a download session, using the session id as the
 * activity's entity id. phaseBegin first checks that the file is listed among the session's
 * existing files, then looks up its session file record. A listed file without a record is
 * reported as UNPREPARED; one with a record goes through DownloadSessionFileConverter. An unknown
 * session finishes with NotFound and an unlisted file with InvalidArgument, both through finish
 * rather than thrown.
 */
package com.vmware.cl.activities.sessions.download.file;

import com.vmware.cl.activities.sessions.download.converters.DownloadSessionFileConverter;
import com.vmware.cl.sessions.download.DownloadSessionFile;
import com.vmware.cl.sessions.download.DownloadSessionInfo;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity for retrieving info for a file info for a session
 *
 */
public class GetDownloadFileActivity extends SimpleActivity<FileTypes.Info> {

   /**
    * Name of the file to report. Only the argument constructor sets it.
    */
   private String fileName;

   @Autowired
   private DownloadSessionService downloadSessionService;

   @Autowired
   private DownloadSessionFileConverter downloadSessionFileConverter;

   public GetDownloadFileActivity() {
   }

   /**
    * Each instance gets a newly generated activity handle, and sessionId becomes the entity id
    * that phaseBegin reads back.
    */
   public GetDownloadFileActivity(AsyncContext<FileTypes.Info> asyncContext, URI sessionId, String fileName) {
      super(ClsIdUtils.generateActivityHandle(), sessionId);
      this.fileName = fileName;
   }

   public Phase phaseBegin() {
      final URI sessionId = getEntityIdAsUri();

      try {
         final DownloadSessionInfo session = downloadSessionService.getSessionInfo(sessionId);
         // The listing check comes first, so a name unknown to the session never reaches getFile.
         if (!session.getExistingFiles().contains(fileName)) {
            return finish(new InvalidArgument());
         } else {
            final DownloadSessionFile sessionFile = downloadSessionService.getFile(sessionId, fileName);
            // No record here means the session knows the file but it has not been prepared yet, so
            // a minimal info is built with only the name and the UNPREPARED status.
            if (sessionFile == null) {
               final FileTypes.Info info = new FileTypes.Info();
               info.setName(fileName);
               info.setStatus(FileTypes.PrepareStatus.UNPREPARED);
               return finish(info);
            }
            return finish(downloadSessionFileConverter.convert(sessionFile));
         }
      } catch (SessionNotFoundException e) {
         return finish(new NotFound());
      }
   }
}
