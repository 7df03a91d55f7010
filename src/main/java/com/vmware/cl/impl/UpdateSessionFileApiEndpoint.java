/*
 * Serves the update-session file API by turning each call into an activity and running it through
 * ContentLibraryActivityTemplate with the caller's AsyncContext. Five of the six operations first
 * pass the session id to SessionValidator.checkUpdateSession and hand its result to the activity
 * constructor. That check runs on the calling thread before any activity exists, so if it throws,
 * nothing is run. probe needs no session and builds its activity from the endpoint alone. No
 * method returns a value; results go back through asyncContext.
 */
package com.vmware.cl.impl;

import com.vmware.cl.activities.sessions.update.file.AddUpdateFileActivity;
import com.vmware.cl.activities.sessions.update.file.GetUpdateFileActivity;
import com.vmware.cl.activities.sessions.update.file.ListUpdateFileActivity;
import com.vmware.cl.activities.sessions.update.file.ProbeTransferEndpointActivity;
import com.vmware.cl.activities.sessions.update.file.RemoveUpdateFileActivity;
import com.vmware.cl.activities.sessions.update.file.ValidateUpdateFileActivity;
import com.vmware.cl.validators.SessionValidator;
import com.vmware.content.library.item.TransferEndpoint;
import com.vmware.content.library.item.updatesession.FileProvider;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation for Update session file service
 *
 */
@Service("updateSessionFileApiEndpoint")
public class UpdateSessionFileApiEndpoint implements FileProvider {

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   /**
    * Every method except probe uses this validator. The object its checkUpdateSession returns is
    * what those activities receive, not the raw id string.
    */
   @Autowired
   private SessionValidator sessionValidator;

   @Override
   public void add(final String updateSessionId,
                   final FileTypes.AddSpec fileSpec,
                   final AsyncContext<FileTypes.Info> asyncContext) {

      // The activity gets the same asyncContext that is then given to run, along with the
      // validated session and the spec.
      final AddUpdateFileActivity activity = new AddUpdateFileActivity(
              asyncContext, sessionValidator.checkUpdateSession(updateSessionId), fileSpec);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void remove(final String updateSessionId,
                      final String fileName,
                      final AsyncContext<Void> asyncContext) {

      // Only the file name identifies which file to remove; it is not checked here.
      final RemoveUpdateFileActivity activity = new RemoveUpdateFileActivity(
              asyncContext, sessionValidator.checkUpdateSession(updateSessionId), fileName);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void get(final String updateSessionId,
                   final String fileName,
                   final AsyncContext<FileTypes.Info> asyncContext) {

      final GetUpdateFileActivity activity = new GetUpdateFileActivity(
              asyncContext, sessionValidator.checkUpdateSession(updateSessionId), fileName);
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void list(final String updateSessionId,
                    final AsyncContext<List<FileTypes.Info>> asyncContext) {

      // list and validate pass only the validated session, with no file name or spec.
      final ListUpdateFileActivity activity = new ListUpdateFileActivity(
              asyncContext, sessionValidator.checkUpdateSession(updateSessionId));
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void validate(final String updateSessionId,
                        final AsyncContext<FileTypes.ValidationResult> asyncContext) {

      final ValidateUpdateFileActivity activity = new ValidateUpdateFileActivity(
              asyncContext, sessionValidator.checkUpdateSession(updateSessionId));
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void probe(final TransferEndpoint sourceEndpoint,
                     final AsyncContext<FileTypes.ProbeResult> asyncContext) {

      // Unlike the other activities, this one is not given asyncContext; only the template
      // receives it. No session is checked, because probing concerns only the source endpoint.
      final ProbeTransferEndpointActivity activity = new ProbeTransferEndpointActivity(sourceEndpoint);
      clActivityTemplate.run(asyncContext, activity);
   }
}
