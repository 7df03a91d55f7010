// Stand-in for the absent com.vmware.vim.binding.vim.fault type FileAlreadyExists: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * The file exists already.
 */
public class FileAlreadyExists extends FileFault {
   private static final long serialVersionUID = 1L;
}
