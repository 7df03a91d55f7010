/*
 * vAPI endpoint for files in a download session. Each call validates the session id, wraps the
 * request in an activity and hands it to the activity template, which completes the async context
 * later. The methods return before the file work is done.
 */
package com.vmware.cl.impl;

import com.vmware.cl.activities.sessions.download.file.GetDownloadFileActivity;
import com.vmware.cl.activities.sessions.download.file.ListDownloadFileActivity;
import com.vmware.cl.activities.sessions.download.file.PrepareDownloadFileActivity;
import com.vmware.cl.validators.SessionValidator;
import com.vmware.content.library.item.downloadsession.FileProvider;
import com.vmware.content.library.item.downloadsession.FileTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * vAPI endpoint for the Content Library download session file interface.
 */
@Service("downloadSessionFileApiEndpoint")
public class DownloadSessionFileApiEndpoint implements FileProvider {

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   @Autowired
   private SessionValidator sessionValidator;

   @Override
   public void get(String downloadSessionId,
                   String fileName,
                   AsyncContext<FileTypes.Info> asyncContext) {
      // The session is checked while the activity's arguments are evaluated, so anything the
      // validator throws is raised here, before any activity is created or submitted.
      GetDownloadFileActivity activity = new GetDownloadFileActivity(asyncContext,
            sessionValidator.checkDownloadSession(downloadSessionId), fileName);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void list(String downloadSessionId,
                    AsyncContext<List<FileTypes.Info>> asyncContext) {
      // Lists the files of the validated session, so no file name is needed.
      ListDownloadFileActivity activity = new ListDownloadFileActivity(asyncContext,
            sessionValidator.checkDownloadSession(downloadSessionId));
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void prepare(String downloadSessionId,
                       String fileName,
                       FileTypes.EndpointType endpointType,
                       AsyncContext<FileTypes.Info> asyncContext) {
      // The file name and endpoint type are passed unchanged to the activity, after the same
      // session check as the other calls.
      PrepareDownloadFileActivity activity = new PrepareDownloadFileActivity(asyncContext,
            sessionValidator.checkDownloadSession(downloadSessionId), fileName, endpointType);
      clActivityTemplate.run(asyncContext, activity);
   }

}
