// Stand-in for the absent com.vmware.vim.binding.dataservice.tagging type TagInfo: only the members this project calls.
package com.vmware.vim.binding.dataservice.tagging;

/**
 * Name and description of a tag.
 */
public class TagInfo {
   private String name;
   private String description;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }
}
