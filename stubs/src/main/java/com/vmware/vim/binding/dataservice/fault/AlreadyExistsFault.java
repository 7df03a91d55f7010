// Stand-in for the absent com.vmware.vim.binding.dataservice.fault type AlreadyExistsFault: only the members this project calls.
package com.vmware.vim.binding.dataservice.fault;

/**
 * An object with the same name exists already.
 */
public class AlreadyExistsFault extends RuntimeException {
   private static final long serialVersionUID = 1L;
}
