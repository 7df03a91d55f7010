// Stand-in for the absent com.vmware.vapi.bindings type StubConfiguration: only the members this project calls.
package com.vmware.vapi.bindings;

/**
 * Settings of client stubs (the defaults only).
 */
public class StubConfiguration {
}
