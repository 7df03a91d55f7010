// Stand-in for the absent com.vmware.vapi.bindings type Service: only the members this project calls.
package com.vmware.vapi.bindings;

/**
 * Marker of every client-side API service interface.
 */
public interface Service {
}
