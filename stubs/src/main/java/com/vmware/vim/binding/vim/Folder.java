// Stand-in for the absent com.vmware.vim.binding.vim type Folder: only the members this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.Future;

/**
 * A folder of the inventory.
 */
public interface Folder {
   void getName(Future<String> callback);
}
