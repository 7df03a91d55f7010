// Stand-in for the absent com.vmware.vim.binding.vim.fault type InvalidDatastorePath: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * The datastore path is malformed.
 */
public class InvalidDatastorePath extends InvalidDatastore {
   private static final long serialVersionUID = 1L;
}
