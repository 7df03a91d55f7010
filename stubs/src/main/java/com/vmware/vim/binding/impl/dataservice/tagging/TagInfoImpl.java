// Stand-in for the absent com.vmware.vim.binding.impl.dataservice.tagging type TagInfoImpl: only the members this project calls.
package com.vmware.vim.binding.impl.dataservice.tagging;

import com.vmware.vim.binding.dataservice.tagging.TagInfo;

/**
 * A new, empty tag info.
 */
public class TagInfoImpl extends TagInfo {
}
