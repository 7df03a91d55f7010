/*
 * Spring service that turns a request to manage files of a library item into a
 * ManageAndCommitUpdateSessionActivity and submits it to the injected activity executor. It
 * returns the executor's Future so the caller can wait for or observe the work, and no state is
 * kept between calls.
 */
package com.vmware.cl.sessions.update.impl;

import com.vmware.cl.sessions.update.FileVersionSpec;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.cl.sessions.update.UpdateSessionManager;
import com.vmware.cl.sessions.update.impl.activities.ManageAndCommitUpdateSessionActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A manager that allows manipulation on file object and version spec attached to an update session.
 */
@Service
public class UpdateSessionManagerImpl implements UpdateSessionManager {

   private final SimpleActivityExecutor executor;

   /**
    * Spring supplies the executor through this constructor; being private, it is meant for the
    * container rather than for direct use.
    */
   @Autowired
   private UpdateSessionManagerImpl(SimpleActivityExecutor executor) {
      this.executor = executor;
   }

   /**
    * Builds a new activity from the item id and both specs on each call and returns right after
    * submitting it.
    */
   public Future<Void> manageFiles(final URI itemId,
                                   final ItemVersionSpec itemSpec,
                                   final FileVersionSpec fileSpec) {
      ManageAndCommitUpdateSessionActivity activity =
              new ManageAndCommitUpdateSessionActivity(itemId, itemSpec, fileSpec);
      return executor.submit(activity);
   }
}
