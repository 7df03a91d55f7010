// Stand-in for the absent com.vmware.vim.binding.dataservice.accesscontrol type Privilege: only the members this project calls.
package com.vmware.vim.binding.dataservice.accesscontrol;

/**
 * A privilege, by id.
 */
public class Privilege {
   private String id;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }
}
