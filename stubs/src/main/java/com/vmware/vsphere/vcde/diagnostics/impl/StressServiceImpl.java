// Stand-in for the absent com.vmware.vsphere.vcde.diagnostics.impl type StressServiceImpl: only the members this project calls.
package com.vmware.vsphere.vcde.diagnostics.impl;

import com.vmware.vapi.bindings.server.AsyncContext;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps named stress-test options in memory.
 */
public class StressServiceImpl {
   private final Map<String, String> options = new ConcurrentHashMap<>();

   /** The options set so far, sorted by name. */
   public void getStressOptions(AsyncContext<Map<String, String>> asyncContext) {
      asyncContext.setResult(new TreeMap<>(options));
   }

   /** Sets an option; a null value removes it. */
   public void setStressOption(String name, String value, AsyncContext<Void> asyncContext) {
      if (value == null) {
         options.remove(name);
      } else {
         options.put(name, value);
      }
      asyncContext.setResult(null);
   }
}
