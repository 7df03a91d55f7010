// Stand-in for the absent com.vmware.vcde.common.services.authentication type AuthenticationUtil: only the members this project calls.
package com.vmware.vcde.common.services.authentication;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vim.sso.client.SamlToken;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the caller's credentials from the security context of a call: property "sessionId" (a
 * session made by SessionManager), "userName", and "samlToken" (a SamlToken, when the caller
 * brought one).
 */
public class AuthenticationUtil {
   static final String SESSION_ID = "sessionId";
   static final String USER_NAME = "userName";
   static final String SAML_TOKEN = "samlToken";

   /** Whether the call is authenticated by a session. */
   public static boolean isSessionAuth(ExecutionContext context) {
      return property(context, SESSION_ID) != null;
   }

   /** The caller's token, to act as the caller; null when the call carries none. */
   public SamlToken getActAsToken(ExecutionContext context) {
      Object token = property(context, SAML_TOKEN);
      return token instanceof SamlToken ? (SamlToken) token : null;
   }

   /** The caller's token for calls to the given server (null for this one). */
   public SamlToken getActAsToken(ExecutionContext context, String serverGuid) {
      return getActAsToken(context);
   }

   /** A token-based security context for the caller, for further calls to the given server. */
   public ExecutionContext.SecurityContext getSamlSecurityContext(ExecutionContext context,
         String serverGuid) {
      Map<String, Object> properties = new HashMap<>();
      properties.put(USER_NAME, property(context, USER_NAME));
      properties.put(SAML_TOKEN, getActAsToken(context, serverGuid));
      return new ExecutionContext.SecurityContext(properties);
   }

   static Object property(ExecutionContext context, String key) {
      return context == null || context.retrieveSecurityContext() == null ? null
            : context.retrieveSecurityContext().getProperty(key);
   }
}
