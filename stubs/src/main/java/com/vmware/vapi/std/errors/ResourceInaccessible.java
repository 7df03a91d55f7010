// Stand-in for the absent com.vmware.vapi.std.errors type ResourceInaccessible: only the members this project calls.
package com.vmware.vapi.std.errors;

public class ResourceInaccessible extends Error {
   private static final long serialVersionUID = 1L;
}
