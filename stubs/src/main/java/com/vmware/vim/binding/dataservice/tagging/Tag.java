// Stand-in for the absent com.vmware.vim.binding.dataservice.tagging type Tag: only the members this project calls.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A tag of a category.
 */
public interface Tag {
   TagInfo getInfo();

   ManagedObjectReference getCategory();

   void delete();
}
