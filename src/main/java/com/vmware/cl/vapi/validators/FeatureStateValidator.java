/*
 * Fails with a generic vAPI Error carrying feature_vm_template_sync_disabled whenever
 * FeatureManager reports the VMTX_SYNC feature as off; when the feature is on, the check returns
 * without effect.
 */
package com.vmware.cl.vapi.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FeatureStateValidator {
   @Autowired
   private FeatureManager featureManager;

   public void checkVmtxSyncIsEnabled(){
      if (!featureManager.isEnabled(Feature.VMTX_SYNC)) {
         throw VapiErrorBuilder.build(com.vmware.vapi.std.errors.Error.class,
               MessageKeys.feature_vm_template_sync_disabled);
      }
   }
}
