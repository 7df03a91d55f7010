/*
 * Lists the info for every file of a download session by merging two sources. Files that have a
 * session file record are converted through DownloadSessionFileConverter. Names in the session's
 * existing files that have no record are then appended as UNPREPARED entries. An unknown session
 * finishes with NotFound.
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
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity for retrieving the files in a download session
 *
 */
public class ListDownloadFileActivity extends SimpleActivity<List<FileTypes.Info>> {

   @Autowired
   private DownloadSessionService downloadSessionService;

   @Autowired
   private DownloadSessionFileConverter downloadSessionFileConverter;

   public ListDownloadFileActivity() {
   }

   public ListDownloadFileActivity(AsyncContext<List<FileTypes.Info>> asyncContext, URI sessionId) {
      super(ClsIdUtils.generateActivityHandle(), sessionId);
   }

   public Phase phaseBegin() {
      final URI sessionId = getEntityIdAsUri();

      try {
         final DownloadSessionInfo session = downloadSessionService.getSessionInfo(sessionId);
         // The names are copied into a new list so they can be removed without touching the
         // session's own collection; whatever remains after the first loop is the set of
         // unprepared files.
         final List<String> existingFiles = new ArrayList<>(session.getExistingFiles());
         final Collection<DownloadSessionFile> sessionFiles = downloadSessionService.getFiles(sessionId);

         final List<FileTypes.Info> result = new ArrayList<>();
         for (final DownloadSessionFile file : sessionFiles) {
            result.add(downloadSessionFileConverter.convert(file));
            // Each record is expected to belong to a listed file. With assertions off, an unlisted
            // record is still added to the result and the remove below just returns false.
            assert existingFiles.contains(file.getName());
            // remove(Object) drops only the first matching name, so a name present twice would
            // leave one copy that is also reported as UNPREPARED.
            existingFiles.remove(file.getName());
         }

         // Example: existing files a, b and c, with a record only for a, yields converted a
         // followed by b and c as UNPREPARED, in that order.
         for (String existingFile : existingFiles) {
            final FileTypes.Info info = new FileTypes.Info();
            info.setName(existingFile);
            info.setStatus(FileTypes.PrepareStatus.UNPREPARED);
            result.add(info);
         }

         return finish(result);
      } catch (SessionNotFoundException e) {
         return finish(new NotFound());
      }
   }
}
