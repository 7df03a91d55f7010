// Stand-in for the absent com.vmware.vapi.core type ExecutionContext: only the members this project calls.
package com.vmware.vapi.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The data a call carries: application data (such as the operation id) and the caller's
 * security context.
 */
public class ExecutionContext {
   private final ApplicationData applicationData;
   private final SecurityContext securityContext;

   public ExecutionContext(ApplicationData applicationData, SecurityContext securityContext) {
      this.applicationData = applicationData;
      this.securityContext = securityContext;
   }

   public ExecutionContext(SecurityContext securityContext) {
      this(null, securityContext);
   }

   public ApplicationData retrieveApplicationData() {
      return applicationData;
   }

   public SecurityContext retrieveSecurityContext() {
      return securityContext;
   }

   /**
    * String properties of the call.
    */
   public static class ApplicationData {
      private final Map<String, String> properties;

      public ApplicationData(Map<String, String> properties) {
         this.properties = properties == null ? Collections.<String, String>emptyMap()
               : new HashMap<>(properties);
      }

      public String getProperty(String key) {
         return properties.get(key);
      }
   }

   /**
    * The caller's credentials, as named properties.
    */
   public static class SecurityContext {
      private final Map<String, Object> properties;

      public SecurityContext(Map<String, Object> properties) {
         this.properties = properties == null ? Collections.<String, Object>emptyMap()
               : new HashMap<>(properties);
      }

      public Object getProperty(String key) {
         return properties.get(key);
      }
   }
}
