// Stand-in for the absent com.vmware.vim.binding.impl.dataservice.accesscontrol type AuthorizationService_Impl: only the members this project calls.
package com.vmware.vim.binding.impl.dataservice.accesscontrol;

import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;

/**
 * Holds the creatable forms of the authorization service's data types.
 */
public class AuthorizationService_Impl {
   /** A new, empty privilege check request. */
   public static class PrivilegeCheckRequestImpl
         extends AuthorizationService.PrivilegeCheckRequest {
   }
}
