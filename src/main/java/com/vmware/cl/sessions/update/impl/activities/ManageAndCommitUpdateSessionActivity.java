/*
 * Creates an update session for an item, applies an item version spec and a file spec to it,
 * commits it, and deletes the session at the end. phaseBegin starts the creation;
 * phaseCreateSessionResult reads the session id, sets the version info, replaces the files and
 * starts the commit; phaseCommitSessionResult waits for the commit. The sessionId field links
 * creation to phaseFinally, which deletes the session when one was created.
 */
package com.vmware.cl.sessions.update.impl.activities;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.sessions.update.FileVersionSpec;
import com.vmware.cl.sessions.update.IllegalUpdateSessionStateException;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.Collections;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/** Manage an update session and commit it. */
@TransientActivity
public class ManageAndCommitUpdateSessionActivity extends SimpleActivity<Void> {
   private final static Logger logger = LoggerFactory
         .getLogger(ManageAndCommitUpdateSessionActivity.class);

   private static final ManageAndCommitUpdateSessionActivity PHASES = Phases
         .of(ManageAndCommitUpdateSessionActivity.class);

   private static final String CREATE_SESSION_FUTURE = "create-session-future";
   private static final String COMMIT_SESSION_FUTURE = "commit-session-future";

   @Autowired private UpdateSessionService updateSessionService;

   private URI itemId;
   private ItemVersionSpec itemVersionSpec;
   private FileVersionSpec fileVersionSpec;
   private URI sessionId;

   public ManageAndCommitUpdateSessionActivity() {}

   public ManageAndCommitUpdateSessionActivity(URI itemId, ItemVersionSpec itemSpec,
                                               FileVersionSpec fileSpec) {
      super(ClsIdUtils.generateActivityHandle(), itemId);
      this.itemId = itemId;
      this.itemVersionSpec = itemSpec;
      this.fileVersionSpec = fileSpec;
   }

   public Phase phaseBegin() {
      // CollectionUtils.isNotEmpty treats a null file list as empty, so a spec with no files
      // creates a session without content changes.
      boolean hasContentChanges = CollectionUtils.isNotEmpty(fileVersionSpec.getFiles());
      // A fresh client token is generated for each call, and no warning behaviors are passed.
      ListenableFuture<URI> future =
            updateSessionService.create(itemId, ClsIdUtils.generateUniqueClientToken().toString(),
                                        hasContentChanges, false,
                                        itemVersionSpec.getItemVersion(),
                                        Collections.emptyList());
      registerFuture(CREATE_SESSION_FUTURE, future);

      return PHASES.phaseCreateSessionResult();
   }

   public Phase phaseCreateSessionResult() {
      // Kept in a field so that phaseFinally can delete the session whatever happens afterwards.
      sessionId = getUncheckedFutureResult(CREATE_SESSION_FUTURE);

      updateSessionService.setItemVersionInfo(sessionId, itemVersionSpec);
      updateSessionService.replaceFiles(sessionId, fileVersionSpec);

      ListenableFuture<Void> future = updateSessionService.commit(sessionId, null);
      registerFuture(COMMIT_SESSION_FUTURE, future);

      return PHASES.phaseCommitSessionResult();
   }

   public Phase phaseCommitSessionResult() {
      getUncheckedFutureResult(COMMIT_SESSION_FUTURE);

      return finish();
   }

   @Override
   public Phase phaseFinally() {
      // sessionId stays null when creation never produced a result, in which case there is nothing
      // to delete.
      if (sessionId != null) {
         try {
            updateSessionService.delete(sessionId);
         } catch (IllegalUpdateSessionStateException e) {
            // A session whose state refuses deletion is logged and left in place, so the exception
            // does not propagate out of phaseFinally.
            logger.warn("Unable to delete update session {}, ignoring.", sessionId, e);
         }
      }

      return super.phaseFinally();
   }

}
