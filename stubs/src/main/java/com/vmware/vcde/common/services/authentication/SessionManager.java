// Stand-in for the absent com.vmware.vcde.common.services.authentication type SessionManager: only the members this project calls.
package com.vmware.vcde.common.services.authentication;

import com.vmware.cis.SessionTypes;
import com.vmware.vapi.bindings.server.InvocationContext;
import com.vmware.vapi.std.errors.Unauthorized;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;

/**
 * API sessions kept in memory under random ids. create needs the security context property
 * "userName" (the authenticated caller); get and delete find the session by property
 * "sessionId". A call without them is Unauthorized.
 */
public class SessionManager {
   private final SecureRandom random = new SecureRandom();
   private final Map<String, SessionTypes.Info> sessions = new ConcurrentHashMap<>();

   public char[] create(InvocationContext context) {
      Object user = AuthenticationUtil.property(context.getExecutionContext(), AuthenticationUtil.USER_NAME);
      if (user == null) {
         throw new Unauthorized();
      }
      byte[] bytes = new byte[16];
      random.nextBytes(bytes);
      String id = Hex.encodeHexString(bytes);
      SessionTypes.Info info = new SessionTypes.Info();
      info.setUser(user.toString());
      info.setCreatedTime(Calendar.getInstance());
      info.setLastAccessedTime(info.getCreatedTime());
      sessions.put(id, info);
      return id.toCharArray();
   }

   public void delete(InvocationContext context) {
      if (sessions.remove(sessionId(context)) == null) {
         throw new Unauthorized();
      }
   }

   public SessionTypes.Info get(InvocationContext context) {
      SessionTypes.Info info = sessions.get(sessionId(context));
      if (info == null) {
         throw new Unauthorized();
      }
      info.setLastAccessedTime(Calendar.getInstance());
      return info;
   }

   private static String sessionId(InvocationContext context) {
      Object id = AuthenticationUtil.property(context.getExecutionContext(), AuthenticationUtil.SESSION_ID);
      return id == null ? "" : id.toString();
   }
}
