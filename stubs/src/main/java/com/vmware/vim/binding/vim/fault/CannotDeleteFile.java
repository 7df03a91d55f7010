// Stand-in for the absent com.vmware.vim.binding.vim.fault type CannotDeleteFile: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * The file could not be deleted.
 */
public class CannotDeleteFile extends FileFault {
   private static final long serialVersionUID = 1L;
}
