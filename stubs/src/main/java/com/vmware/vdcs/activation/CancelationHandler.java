// Stand-in for the absent com.vmware.vdcs.activation type CancelationHandler: only the members this project calls.
package com.vmware.vdcs.activation;

/**
 * Cancels the work behind a task.
 */
public interface CancelationHandler {
   void cancel(String taskId);
}
