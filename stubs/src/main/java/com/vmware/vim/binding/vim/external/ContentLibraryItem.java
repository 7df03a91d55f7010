// Stand-in for the absent com.vmware.vim.binding.vim.external type ContentLibraryItem: only the members this project calls.
package com.vmware.vim.binding.vim.external;

/**
 * A library item as a managed-object type.
 */
public interface ContentLibraryItem {
}
