// Stand-in for the absent com.vmware.vapi.std.errors type NotFound: only the members this project calls.
package com.vmware.vapi.std.errors;

public class NotFound extends Error {
   private static final long serialVersionUID = 1L;
}
