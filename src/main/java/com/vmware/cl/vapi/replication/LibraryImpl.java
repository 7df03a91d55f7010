/*
 * Serves the replicated-library get and update calls, and is active only under the cls-cloud
 * Spring profile. Each method checks libraryId with PrimitiveTypeValidator, turns it into a URI
 * and wraps it in an activity. It then hands that activity and the caller's AsyncContext to
 * ContentLibraryActivityTemplate, which delivers the result or error; neither method sets a result
 * itself.
 */
package com.vmware.cl.vapi.replication;

import com.vmware.cl.activities.replication.GetReplicatedLibraryActivity;
import com.vmware.cl.activities.replication.UpdateMasterReplicatedLibraryActivity;
import com.vmware.cl.impl.ContentLibraryActivityTemplate;
import com.vmware.cl.vapi.validators.PrimitiveTypeValidator;
import com.vmware.contentinternal.replication.group.LibraryProvider;
import com.vmware.contentinternal.replication.group.LibraryTypes;
import com.vmware.vapi.bindings.server.AsyncContext;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Profile("cls-cloud")
@Service("replicatedLibraryApiEndpoint")
public class LibraryImpl implements LibraryProvider {
   @Autowired
   private PrimitiveTypeValidator primitiveTypeValidator;

   @Autowired
   private ContentLibraryActivityTemplate clActivityTemplate;

   @Override
   public void get(String libraryId, AsyncContext<LibraryTypes.Info> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, "libraryId");

      // The id's presence and its library type are checked before URI.create runs, so a missing or
      // wrongly typed id fails as a validation error rather than during URI parsing.
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");

      final GetReplicatedLibraryActivity activity = new GetReplicatedLibraryActivity(URI.create(libraryId));
      clActivityTemplate.run(asyncContext, activity);
   }

   @Override
   public void update(String libraryId, LibraryTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext) {
      primitiveTypeValidator.validateRequired(libraryId, "libraryId");
      primitiveTypeValidator.validateID(libraryId, "com.vmware.content.Library");
      // updateSpec is only checked for presence here; its fields reach the activity without checks
      // at this layer.
      primitiveTypeValidator.validateRequired(updateSpec, "updateSpec");

      final UpdateMasterReplicatedLibraryActivity activity =
         new UpdateMasterReplicatedLibraryActivity(URI.create(libraryId), updateSpec);
      clActivityTemplate.run(asyncContext, activity);
   }
}
