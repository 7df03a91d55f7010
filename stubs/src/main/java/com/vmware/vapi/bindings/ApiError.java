// Stand-in for the absent com.vmware.vapi.bindings type ApiError: only the members this project calls.
package com.vmware.vapi.bindings;

/**
 * Base of the API errors; unchecked.
 */
public class ApiError extends RuntimeException {
   private static final long serialVersionUID = 1L;
}
