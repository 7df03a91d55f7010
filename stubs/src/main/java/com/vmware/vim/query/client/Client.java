// Stand-in for the absent com.vmware.vim.query.client type Client: only the members this project calls.
package com.vmware.vim.query.client;

import com.vmware.vim.binding.dataservice.tagging.TagManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A client of the inventory query service.
 */
public interface Client {
   TagManager getTagManager();

   VmomiClient getVmomiClient();

   /**
    * Makes proxies for managed objects.
    */
   interface VmomiClient {
      /** A proxy of the given managed-object interface for the object named by moRef. */
      <T> T createStub(Class<T> type, ManagedObjectReference moRef);
   }
}
