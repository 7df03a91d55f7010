// Stand-in for the absent com.vmware.vim.binding.impl.dataservice.tagging type CategoryInfoImpl: only the members this project calls.
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.CategoryInfo;

/**
 * A new, empty category info.
 */
public class CategoryInfoImpl extends CategoryInfo {
}
