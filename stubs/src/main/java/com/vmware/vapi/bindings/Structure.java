// Stand-in for the absent com.vmware.vapi.bindings type Structure: only the members this project calls.
package com.vmware.vapi.bindings;

/**
 * Marker of every API data structure (a plain Java bean).
 */
public interface Structure {
}
