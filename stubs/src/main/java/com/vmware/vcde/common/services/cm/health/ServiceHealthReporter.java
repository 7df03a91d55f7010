// Stand-in for the absent com.vmware.vcde.common.services.cm.health type ServiceHealthReporter: only the members this project calls.
package com.vmware.vcde.common.services.cm.health;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;

import java.util.concurrent.Callable;

/**
 * Reports the health status of one component.
 */
public interface ServiceHealthReporter extends Callable<HealthStatusServlet.StatusInfo> {
}
