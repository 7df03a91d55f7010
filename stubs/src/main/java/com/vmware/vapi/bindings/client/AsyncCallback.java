// Stand-in for the absent com.vmware.vapi.bindings.client type AsyncCallback: only the members this project calls.
package com.vmware.vapi.bindings.client;

/**
 * Receives the outcome of an asynchronous client call.
 */
public abstract class AsyncCallback<T> {
   public abstract void onResult(T result);

   public abstract void onError(RuntimeException error);
}
