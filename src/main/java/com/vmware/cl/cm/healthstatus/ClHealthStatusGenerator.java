/*
 * Builds one overall health status by asking each registered reporter for its own status and
 * merging the results with HealthStatusUtil. The reporters live in a static synchronized list, so
 * registrations made through any instance are seen by every instance.
 */
package com.vmware.cl.cm.healthstatus;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;
import com.vmware.vcde.common.services.cm.health.HealthStatusGenerator;
import com.vmware.vcde.common.services.cm.health.ServiceHealthReporter;
import com.vmware.vcde.common.services.cm.health.impl.HealthStatusUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements HealthStatusGenerator. It gathers health status from all known
 * health reporters.
 */
public class ClHealthStatusGenerator implements HealthStatusGenerator {

   private static final List<ServiceHealthReporter> healthReporters =
         Collections
               .synchronizedList(new LinkedList<ServiceHealthReporter>());

   /**
    * Register a health reporter with the health status generator.
    *
    * @param svcHealthReporters
    *           may register as many reporters as desired
    */
   public void registerHealthReporters(ServiceHealthReporter... svcHealthReporters) {
      // Duplicates are not filtered, so a reporter registered twice is queried twice on each call.
      for (ServiceHealthReporter healthReporter : svcHealthReporters) {
         healthReporters.add(healthReporter);
      }
   }

   /**
    * Remove a health status reporter from the health status generator.
    *
    * @param healthReporter
    *           to unregister
    */
   public void unregisterHealthReporter(ServiceHealthReporter healthReporter) {
      // Removes only the first matching entry, so a reporter registered twice stays in the list
      // once.
      healthReporters.remove(healthReporter);
   }

   @Override
   public HealthStatusServlet.StatusInfo call() throws Exception {
      List<HealthStatusServlet.StatusInfo> statusInfos =
            new ArrayList<HealthStatusServlet.StatusInfo>(healthReporters.size());
      for (ServiceHealthReporter healthReporter : healthReporters) {
         // A reporter that throws aborts the whole call, and no merged status is returned.
         statusInfos.add(healthReporter.call());
      }

      return HealthStatusUtil.mergeStatus(statusInfos);
   }
}
