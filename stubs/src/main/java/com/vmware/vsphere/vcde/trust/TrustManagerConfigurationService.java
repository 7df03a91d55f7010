// Stand-in for the absent com.vmware.vsphere.vcde.trust type TrustManagerConfigurationService: only the members this project calls.
package com.vmware.vsphere.vcde.trust;

/**
 * TLS trust settings for connections to management servers; none are kept by this program.
 */
public class TrustManagerConfigurationService {
}
