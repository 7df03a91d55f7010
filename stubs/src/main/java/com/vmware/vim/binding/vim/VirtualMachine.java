// Stand-in for the absent com.vmware.vim.binding.vim type VirtualMachine: only the members this project calls.
package com.vmware.vim.binding.vim;

/**
 * A virtual machine; its simple name is the managed-object type.
 */
public interface VirtualMachine {
}
