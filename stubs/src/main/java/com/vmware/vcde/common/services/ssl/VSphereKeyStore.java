// Stand-in for the absent com.vmware.vcde.common.services.ssl type VSphereKeyStore: only the members this project calls.
package com.vmware.vcde.common.services.ssl;

import java.security.KeyStore;

/**
 * The trust store used for outgoing TLS connections.
 */
public interface VSphereKeyStore {
   KeyStore getTrustStore();
}
