// Stand-in for the absent com.vmware.vcde.common.services.authorization type AuthorizationConfig: only the members this project calls.
package com.vmware.vcde.common.services.authorization;

import com.vmware.cis.authorization.client.AuthorizationServiceClient;
import com.vmware.vim.sso.client.SamlToken;

/**
 * Gives the client of the authorization service; here one in-memory client shared by all callers.
 */
public class AuthorizationConfig {
   private final AuthorizationServiceClient client = new AuthorizationServiceClient();

   public AuthorizationServiceClient retrieveClient(SamlToken token) {
      return client;
   }
}
