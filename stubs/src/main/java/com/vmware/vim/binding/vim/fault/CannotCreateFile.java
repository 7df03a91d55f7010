// Stand-in for the absent com.vmware.vim.binding.vim.fault type CannotCreateFile: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * The file could not be created.
 */
public class CannotCreateFile extends FileFault {
   private static final long serialVersionUID = 1L;
}
