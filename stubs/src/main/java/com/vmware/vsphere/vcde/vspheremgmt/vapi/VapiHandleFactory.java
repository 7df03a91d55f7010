// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.vapi type VapiHandleFactory: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.bindings.client.AsyncCallbackFuture;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.provider.local.LocalProvider;

/**
 * Lends API connections to servers. Every server this service reaches is served by this same
 * program, so a handle's services are stubs of the provider beans in this process.
 */
public class VapiHandleFactory {
   public VapiHandle borrow(String serverGuid, ExecutionContext executionContext) {
      final StubFactory stubs = new StubFactory(new LocalProvider());
      return new VapiHandle() {
         @Override
         public <T extends Service> T getService(Class<T> type) {
            return stubs.createStub(type, new StubConfiguration());
         }

         @Override
         public <T> AsyncCallbackFuture<T> createTrackedFuture() {
            return new AsyncCallbackFuture<>();
         }

         @Override
         public void close() {
            // Nothing is held.
         }
      };
   }
}
