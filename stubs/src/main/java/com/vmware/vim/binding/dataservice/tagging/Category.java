// Stand-in for the absent com.vmware.vim.binding.dataservice.tagging type Category: only the members this project calls.
package com.vmware.vim.binding.dataservice.tagging;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * A tag category.
 */
public interface Category {
   CategoryInfo getInfo();

   /** Creates a tag in this category; throws AlreadyExistsFault for a taken name. */
   ManagedObjectReference createTag(TagInfo info);
}
