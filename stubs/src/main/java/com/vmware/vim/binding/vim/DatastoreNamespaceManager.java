// Stand-in for the absent com.vmware.vim.binding.vim type DatastoreNamespaceManager: only the members this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Creates top-level folders on datastores that name them by id.
 */
public interface DatastoreNamespaceManager {
   /** Returns the path of the new folder; its last segment is the folder id. */
   String CreateDirectory(ManagedObjectReference datastore, String displayName, String policy);
}
