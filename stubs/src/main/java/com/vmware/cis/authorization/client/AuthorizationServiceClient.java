// Stand-in for the absent com.vmware.cis.authorization.client type AuthorizationServiceClient: only the members this project calls.
package com.vmware.cis.authorization.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.vmware.vim.binding.dataservice.accesscontrol.Privilege;
import com.vmware.vim.binding.dataservice.accesscontrol.Role;

/**
 * Client of the authorization service: the registered privileges and roles, kept in memory.
 */
public class AuthorizationServiceClient {
   private final Map<String, Privilege> privileges = new LinkedHashMap<>();
   private final Map<String, Role> roles = new LinkedHashMap<>();

   public synchronized Collection<Privilege> getPrivileges() {
      return new ArrayList<>(privileges.values());
   }

   /** Registers the privilege of this id, replacing one registered before. */
   public synchronized void addOrUpdatePrivilege(String id, String description, String groupId,
         boolean isOnParent) {
      Privilege privilege = new Privilege();
      privilege.setId(id);
      privileges.put(id, privilege);
   }

   public synchronized Collection<Role> getRoles() {
      return new ArrayList<>(roles.values());
   }

   /** Stores the role under its name, replacing one of the same name. */
   public synchronized void updateRole(Role role) {
      roles.put(role.getName(), role);
   }
}
