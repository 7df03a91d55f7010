// Stand-in for the absent com.vmware.vsphere.activities type SelectCompatibleHostActivity: only the members this project calls.
package com.vmware.vsphere.activities;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Selects a host of a resource pool or cluster that can reach a datastore. This server manages
 * no hosts, so it always fails with Unsupported.
 */
public class SelectCompatibleHostActivity extends SimpleActivity<ManagedObjectReference> {
   private final String serverGuid;
   private final String resourcePool;
   private final String cluster;

   public SelectCompatibleHostActivity(String serverGuid, String resourcePool, String cluster,
         String datastoreId, ExecutionContext ctx) {
      super(UUID.randomUUID().toString(), datastoreId);
      this.serverGuid = serverGuid;
      this.resourcePool = resourcePool;
      this.cluster = cluster;
   }

   @Override
   public Phase phaseBegin() {
      Unsupported error = new Unsupported();
      error.setMessages(Collections.singletonList(new LocalizableMessage(
            "com.vmware.vsphere.activities.no_compatible_host",
            "No host can be selected for datastore " + getEntityId() + " (server " + serverGuid
                  + ", resource pool " + resourcePool + ", cluster " + cluster
                  + "): this server manages no hosts.",
            Arrays.asList(getEntityId(), serverGuid, resourcePool, cluster))));
      return finish(error);
   }
}
