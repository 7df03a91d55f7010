// Stand-in for the absent com.vmware.vsphere.vcde.vspheremgmt.vim type VcInventory: only the members this project calls.
package com.vmware.vsphere.vcde.vspheremgmt.vim;

import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.concurrent.Future;

/**
 * The inventory of one management server.
 */
public interface VcInventory {
   Datastore getDatastore(ManagedObjectReference datastore);

   Folder getFolder(ManagedObjectReference folder);

   Network getNetwork(ManagedObjectReference network);

   /** The datacenter holding the datastore. */
   Future<ManagedObjectReference> getDatacenterForDatastore(ManagedObjectReference datastore);
}
