// Stand-in for the absent com.vmware.vim.binding.vim.external type ContentLibrary: only the members this project calls.
package com.vmware.vim.binding.vim.external;

/**
 * A library as a managed-object type.
 */
public interface ContentLibrary {
}
