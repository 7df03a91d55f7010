// Stand-in for the absent com.vmware.vcloud.activity.toolkit.simple.executor type SimpleActivityExecutor: only the members this project calls.
package com.vmware.vcloud.activity.toolkit.simple.executor;

import java.net.URI;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

/**
 * Runs activities in the background.
 */
public interface SimpleActivityExecutor {
   /**
    * Starts the activity and returns at once; the future gets the activity's result or its own
    * error.
    */
   <T> ListenableFuture<T> submit(SimpleActivity<T> activity);

   /** Asks the running activities with this handle to cancel. */
   void requestCancel(URI handle);

   /** Asks the running activities submitted under this activation id to cancel. */
   void requestCancelActivation(String activationId);
}
