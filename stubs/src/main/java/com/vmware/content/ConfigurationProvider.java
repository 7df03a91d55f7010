// Stand-in for the absent com.vmware.content type ConfigurationProvider: only the members this project calls.
package com.vmware.content;

import com.vmware.vapi.bindings.server.AsyncContext;

/** Server side of the configuration service. */
public interface ConfigurationProvider {
   void get(AsyncContext<ConfigurationModel> asyncContext);
   void update(ConfigurationModel model, AsyncContext<Void> asyncContext);
}
