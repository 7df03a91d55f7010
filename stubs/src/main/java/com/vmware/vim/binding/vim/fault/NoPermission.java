// Stand-in for the absent com.vmware.vim.binding.vim.fault type NoPermission: only the members this project calls.
package com.vmware.vim.binding.vim.fault;

/**
 * The caller lacks a privilege on the object.
 */
public class NoPermission extends RuntimeException {
   private static final long serialVersionUID = 1L;
}
