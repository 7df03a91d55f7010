// Stand-in for the absent com.vmware.vapi.std.errors type Unsupported: only the members this project calls.
package com.vmware.vapi.std.errors;

public class Unsupported extends Error {
   private static final long serialVersionUID = 1L;
}
