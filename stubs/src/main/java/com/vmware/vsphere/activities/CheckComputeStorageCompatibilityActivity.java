// Stand-in for the absent com.vmware.vsphere.activities type CheckComputeStorageCompatibilityActivity: only the members this project calls.
package com.vmware.vsphere.activities;

import java.util.UUID;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.model.PlacementTarget;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that a datastore can be used from a compute placement (resource pool, host, cluster).
 * This server manages no hosts, so there is nothing that could be incompatible: it succeeds with
 * no placement target.
 */
public class CheckComputeStorageCompatibilityActivity extends SimpleActivity<PlacementTarget> {
   private static final Logger logger =
         LoggerFactory.getLogger(CheckComputeStorageCompatibilityActivity.class);

   private final String serverGuid;
   private final String resourcePool;
   private final String host;
   private final String cluster;

   public CheckComputeStorageCompatibilityActivity(String serverGuid, String resourcePool,
         String host, String cluster, String datastoreId, ExecutionContext ctx) {
      super(UUID.randomUUID().toString(), datastoreId);
      this.serverGuid = serverGuid;
      this.resourcePool = resourcePool;
      this.host = host;
      this.cluster = cluster;
   }

   @Override
   public Phase phaseBegin() {
      logger.debug("Server {}: datastore {} accepted for resource pool {}, host {}, cluster {}",
            serverGuid, getEntityId(), resourcePool, host, cluster);
      return finish();
   }
}
