// Stand-in for the absent com.vmware.vcde.common.services.sso type SecurityTokenManager: only the members this project calls.
package com.vmware.vcde.common.services.sso;

import com.vmware.vim.sso.client.SamlToken;

/**
 * Supplies this service's own single sign-on token. No sign-on service runs here: the token is
 * issued by this process once and stands for the service itself.
 */
public class SecurityTokenManager {
   private final SamlToken token = new SamlToken();

   public SamlToken getToken() {
      return token;
   }
}
