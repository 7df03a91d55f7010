// Stand-in for the absent com.vmware.contentinternal.admin.vcloudair type VcenterProvider: only the members this project calls.
package com.vmware.contentinternal.admin.vcloudair;

import java.util.Set;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the registered management servers.
 */
public interface VcenterProvider {
   void add(VcenterTypes.AddSpec addSpec, AsyncContext<String> asyncContext);

   void get(String vcenterId, AsyncContext<VcenterTypes.Info> asyncContext);

   void list(AsyncContext<Set<String>> asyncContext);

   void remove(String vcenterId, AsyncContext<Void> asyncContext);

   void update(String vcenterId, VcenterTypes.UpdateSpec updateSpec, AsyncContext<Void> asyncContext);
}
