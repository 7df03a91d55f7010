// Stand-in for the absent com.vmware.vcloud.vlsi.core.internal type ConnectionConfiguration: only the members this project calls.
package com.vmware.vcloud.vlsi.core.internal;

/**
 * Connection settings for management-server clients; none are kept by this program.
 */
public class ConnectionConfiguration {
}
