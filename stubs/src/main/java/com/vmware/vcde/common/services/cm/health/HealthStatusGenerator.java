// Stand-in for the absent com.vmware.vcde.common.services.cm.health type HealthStatusGenerator: only the members this project calls.
package com.vmware.vcde.common.services.cm.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;

import java.util.concurrent.Callable;

/**
 * Produces the health status of the whole service.
 */
public interface HealthStatusGenerator extends Callable<HealthStatusServlet.StatusInfo> {
}
