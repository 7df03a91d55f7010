/*
 * Runs a content library activity asynchronously. It logs the activity with the vAPI operation id,
 * submits it to the shared activity executor, and lets a callback complete the caller's async
 * context when the future finishes. run returns as soon as the activity is submitted.
 */
package com.vmware.cl.impl;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.activities.ContentLibraryActivityCallback;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ContentLibraryActivityTemplate {
   private static final Logger logger = LoggerFactory.getLogger(
         ContentLibraryActivityTemplate.class);

   @Autowired
   private SimpleActivityExecutor executor;

   public <T> void run(AsyncContext<T> asyncContext, SimpleActivity<T> myActivity) {
      String opId = VapiUtils.getOpId(asyncContext);

      logger.info("vapi opId: {} - running activity {} with handle {} and entity {}",
            opId, myActivity.getClass().getSimpleName(), myActivity.getHandleAsUri(), myActivity.getEntityIdAsUri());

      // The activity's result or failure reaches the caller only through this future's callback.
      ListenableFuture<T> future = executor.submit(myActivity);

      // Completes the vAPI call once the activity has finished.
      Futures.addCallback(future, new ContentLibraryActivityCallback<>(asyncContext));
   }

}
