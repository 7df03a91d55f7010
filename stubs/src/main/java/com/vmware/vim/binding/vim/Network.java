// Stand-in for the absent com.vmware.vim.binding.vim type Network: only the members this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.Future;

/**
 * A network of the inventory.
 */
public interface Network {
   void getName(Future<String> callback);
}
