// Stand-in for the absent com.vmware.vcloud.vlsi.vim type VimServiceInstanceContentAccessor: only the members this project calls.
package com.vmware.vcloud.vlsi.vim;

import com.vmware.vim.binding.vim.DatastoreNamespaceManager;
import com.vmware.vim.binding.vim.FileManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.Client;

/**
 * Gives the managers of a management server and proxies for its managed objects.
 */
public interface VimServiceInstanceContentAccessor {
   ServiceInstanceContent getServiceInstanceContent();

   FileManager getFileManager();

   DatastoreNamespaceManager getDatastoreNamespaceManager();

   DatastoreBrowser getDatastoreBrowser(ManagedObjectReference browser);

   Client.VmomiClient getClient();
}
