// Stand-in for the absent com.vmware.vsphere.activities type SelectCompatibleHostActivity: only the members this project calls.
package com.vmware.vsphere.activities;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.std.LocalizableMessage;
import com.vmware.vapi.std.errors.Unsupported;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Selects a host of a resource pool or cluster that can reach a datastore. The stand-in
 * management server has one host at most, this machine, named by the setting "placement.host";
 * it reaches every datastore the settings name ("datastore.&lt;id&gt;.path"). Without that host,
 * or for another datastore, it fails with Unsupported.
 */
public class SelectCompatibleHostActivity extends SimpleActivity<ManagedObjectReference> {
   private final String serverGuid;
   private final String resourcePool;
   private final String cluster;

   @Autowired
   private ConfigurationService settings;

   public SelectCompatibleHostActivity(String serverGuid, String resourcePool, String cluster,
         String datastoreId, ExecutionContext ctx) {
      super(UUID.randomUUID().toString(), datastoreId);
      this.serverGuid = serverGuid;
      this.resourcePool = resourcePool;
      this.cluster = cluster;
   }

   @Override
   public Phase phaseBegin() {
      String host = settings.getString("placement.host", "").trim();
      if (!host.isEmpty() && settings.getString(
            "datastore." + IdUtils.getMoRef(getEntityId()).getValue() + ".path") != null) {
         ManagedObjectReference moRef = new ManagedObjectReference();
         moRef.setType("HostSystem");
         moRef.setValue(host);
         moRef.setServerGuid(serverGuid);
         return finish(moRef);
      }
      Unsupported error = new Unsupported();
      error.setMessages(Collections.singletonList(new LocalizableMessage(
            "com.vmware.vsphere.activities.no_compatible_host",
            "No host can be selected for datastore " + getEntityId() + " (server " + serverGuid
                  + ", resource pool " + resourcePool + ", cluster " + cluster + ").",
            Arrays.asList(getEntityId(), serverGuid, resourcePool, cluster))));
      return finish(error);
   }
}
