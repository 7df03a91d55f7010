// Stand-in for the absent com.vmware.vim.binding.dataservice.accesscontrol type Role: only the members this project calls.
package com.vmware.vim.binding.dataservice.accesscontrol;

/**
 * A named set of privileges.
 */
public class Role {
   private String name;
   private String[] privilegeId;

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String[] getPrivilegeId() {
      return privilegeId;
   }

   public void setPrivilegeId(String[] privilegeId) {
      this.privilegeId = privilegeId;
   }
}
