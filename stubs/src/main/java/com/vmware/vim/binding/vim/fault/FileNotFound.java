// Stand-in for the absent com.vmware.vim.binding.vim.fault type FileNotFound: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * The file does not exist.
 */
public class FileNotFound extends FileFault {
   private static final long serialVersionUID = 1L;
}
