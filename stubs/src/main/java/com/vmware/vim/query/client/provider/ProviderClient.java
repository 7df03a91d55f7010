// Stand-in for the absent com.vmware.vim.query.client.provider type ProviderClient: only the members this project calls.
package com.vmware.vim.query.client.provider;

import com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService;
import com.vmware.vim.query.client.Client;

/**
 * A query-service client that also answers privilege checks.
 */
public interface ProviderClient extends Client {
   AuthorizationService getAuthorizationService();
}
