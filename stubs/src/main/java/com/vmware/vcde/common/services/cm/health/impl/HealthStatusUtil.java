// Stand-in for the absent com.vmware.vcde.common.services.cm.health.impl type HealthStatusUtil: only the members this project calls.
package com.vmware.vcde.common.services.cm.health.impl;

import com.vmware.cis.cm.common.endpoint.HealthStatusServlet;

import java.util.Arrays;
import java.util.List;

/**
 * Health status helpers. Statuses rank GREEN, YELLOW, ORANGE, RED; any other value ranks worst.
 */
public final class HealthStatusUtil {
   private static final List<String> RANKS = Arrays.asList("GREEN", "YELLOW", "ORANGE", "RED");

   private HealthStatusUtil() {
   }

   /** The worst of the statuses; GREEN when there are none. */
   public static HealthStatusServlet.StatusInfo mergeStatus(List<HealthStatusServlet.StatusInfo> statusInfos) {
      String worst = "GREEN";
      for (HealthStatusServlet.StatusInfo info : statusInfos) {
         String status = info == null || info.getStatus() == null ? "GRAY" : info.getStatus();
         if (rank(status) > rank(worst)) {
            worst = status;
         }
      }
      HealthStatusServlet.StatusInfo merged = new HealthStatusServlet.StatusInfo();
      merged.setStatus(worst);
      return merged;
   }

   private static int rank(String status) {
      int rank = RANKS.indexOf(status);
      return rank < 0 ? RANKS.size() : rank;
   }
}
