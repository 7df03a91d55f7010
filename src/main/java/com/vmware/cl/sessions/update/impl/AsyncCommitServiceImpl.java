/*
 * Spring service that wraps each commit request in a new AsyncCommitActivity for the given session
 * and submits it to the injected SimpleActivityExecutor. It returns the executor's future at once,
 * without waiting for the activity to run.
 */
package com.vmware.cl.sessions.update.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.sessions.update.AsyncCommitService;
import com.vmware.cl.sessions.update.impl.activities.AsyncCommitActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value = "asyncCommitServiceImpl")
public class AsyncCommitServiceImpl implements AsyncCommitService {
   @Autowired
   private SimpleActivityExecutor executor;

   @Override
   public ListenableFuture<Void> waitForFilesAndCommit(URI updateSessionId) {
      AsyncCommitActivity activity = new AsyncCommitActivity(updateSessionId);
      return this.executor.submit(activity);
   }
}
