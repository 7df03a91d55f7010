// Stand-in for the absent com.vmware.vapi.provider type ApiInterface: only the members this project calls.
package com.vmware.vapi.provider;

/**
 * One API interface that a provider can serve.
 */
public interface ApiInterface {
}
