// Stand-in for the absent com.vmware.vim.binding.vim.fault type InvalidDatastore: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * Base of the faults about a datastore that cannot be used.
 */
public class InvalidDatastore extends RuntimeException {
   private static final long serialVersionUID = 1L;
}
