// Stand-in for the absent com.vmware.vapi.std.errors type InvalidElementConfiguration: only the members this project calls.
package com.vmware.vapi.std.errors;

public class InvalidElementConfiguration extends Error {
   private static final long serialVersionUID = 1L;
}
