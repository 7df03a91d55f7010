// Stand-in for the absent com.vmware.ovf type OvfParserFactory: only the members this project calls.
package com.vmware.ovf;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds parser properties (Boolean flags by name) and makes parsers that use a copy of them. */
public class OvfParserFactory {
   private final Map<String, Object> properties = new ConcurrentHashMap<>();

   public void setProperty(String name, Object value) {
      properties.put(name, value);
   }

   public OvfParser newOvfParser() {
      return new OvfParser(new HashMap<>(properties));
   }
}
