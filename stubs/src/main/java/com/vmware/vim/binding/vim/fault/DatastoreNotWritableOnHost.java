// Stand-in for the absent com.vmware.vim.binding.vim.fault type DatastoreNotWritableOnHost: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * The datastore is read-only for the host.
 */
public class DatastoreNotWritableOnHost extends InvalidDatastore {
   private static final long serialVersionUID = 1L;
}
