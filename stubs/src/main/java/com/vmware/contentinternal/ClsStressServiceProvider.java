// Stand-in for the absent com.vmware.contentinternal type ClsStressServiceProvider: only the members this project calls.
package com.vmware.contentinternal;

import java.util.Map;

import com.vmware.vapi.bindings.server.AsyncContext;

/**
 * Provider of the stress (fault injection) options.
 */
public interface ClsStressServiceProvider {
   void getStressOptions(AsyncContext<Map<String, String>> asyncContext);

   void setStressOption(String name, String value, AsyncContext<Void> asyncContext);
}
