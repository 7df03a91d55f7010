// Stand-in for the absent com.vmware.vcde.common.services.sso type SecurityTokenManager: only the members this project calls.
package com.vmware.vcde.common.services.sso;

import com.vmware.vim.sso.client.SamlToken;

/**
 * Supplies this service's own single sign-on token. No token service runs here, so there is no
 * token and getToken returns null (callers then skip the work that needs one).
 */
public class SecurityTokenManager {
   public SamlToken getToken() {
      return null;
   }
}
