// Stand-in for the absent com.vmware.contentinternal type ClsConfigurationServiceProvider: only the members this project calls.
package com.vmware.contentinternal;

import java.util.Map;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the service configuration settings.
 */
public interface ClsConfigurationServiceProvider {
   void get(String configName, AsyncContext<String> asyncContext);

   void list(AsyncContext<Map<String, String>> asyncContext);

   void set(String configName, String configValue, AsyncContext<Void> asyncContext);
}
