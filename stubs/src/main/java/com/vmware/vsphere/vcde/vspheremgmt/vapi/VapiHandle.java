// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.vapi type VapiHandle: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

/**
 * A borrowed API connection to one server; close gives it back.
 */
public interface VapiHandle extends AutoCloseable {
   /** A client of the given API service on the server. */
   <T extends Service> T getService(Class<T> type);

   /** A callback for an asynchronous call made through this handle. */
   <T> AsyncCallbackFuture<T> createTrackedFuture();

   @Override
   void close();
}
