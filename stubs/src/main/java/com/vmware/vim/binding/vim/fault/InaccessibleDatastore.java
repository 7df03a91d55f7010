// Stand-in for the absent com.vmware.vim.binding.vim.fault type InaccessibleDatastore: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * The datastore cannot be reached.
 */
public class InaccessibleDatastore extends InvalidDatastore {
   private static final long serialVersionUID = 1L;
}
