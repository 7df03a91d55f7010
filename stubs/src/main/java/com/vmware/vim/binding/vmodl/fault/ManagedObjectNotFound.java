// Stand-in for the absent com.vmware.vim.binding.vmodl.fault type ManagedObjectNotFound: only the members this project calls.
package com.vmware.vim.binding.vmodl.fault;

/**
 * The named managed object does not exist.
 */
public class ManagedObjectNotFound extends RuntimeException {
   private static final long serialVersionUID = 1L;
}
