/*
 * Refreshes every stored vCenter in parallel, and republishes login info to the transfer service
 * only when at least one refresh reports a connection change. phaseBegin submits one child refresh
 * activity for each repository entry and keys each future by the vCenter id.
 * phaseVcenterRefreshResult reads the completed futures and then either finishes or moves to the
 * publish pair of phases. Those two phases register a single publish future and then wait on it.
 */
package com.vmware.cl.vcenter.activities;

import com.vmware.cl.model.VcenterEntity;
import com.vmware.cl.repositories.VcenterRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.transferinternal.VcenterLoginInfoManager;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ClaasRefreshAllVcenterServersActivity extends SimpleActivity<String> {

   private static final Logger logger = LoggerFactory.getLogger(
         ClaasRefreshAllVcenterServersActivity.class);

   /**
    * Phase methods return a call on this handle to name the phase that runs next.
    */
   private static final ClaasRefreshAllVcenterServersActivity PHASES = Phases.of(
         ClaasRefreshAllVcenterServersActivity.class);

   private static final String PUBLISH_VCENTER_TO_TS_FUTURE = "publish-vcenter-to-ts-future";

   @Autowired
   private ClaasVcenterManager vcenterManager;

   @Autowired
   VcenterLoginInfoManager tsVcenterLoginInfoManager;

   @Autowired
   private VcenterRepository vcenterRepo;

   @Autowired
   private SimpleActivityExecutor executor;


   public ClaasRefreshAllVcenterServersActivity() {
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());
   }

   @Override
   public Phase phaseBegin() {
      Iterable<VcenterEntity> vcList = vcenterRepo.findAll();
      for (VcenterEntity vcenter : vcList) {
         ClaasRefreshVcenterServerActivity refreshActivity =
               new ClaasRefreshVcenterServerActivity(vcenter.getId());
         // Keying each future by the vCenter id string lets the result phase log which vCenter
         // failed. An empty repository registers no futures, so the next phase finishes without
         // publishing.
         registerFuture(vcenter.getId().toString(), executor.submit(refreshActivity));
      }
      return PHASES.phaseVcenterRefreshResult();
   }

   public Phase phaseVcenterRefreshResult() {
      boolean publishToTs = false;
      // A child whose future failed is logged and skipped, so it counts as unchanged. One failure
      // does not stop the other results being read and does not fail this activity.
      for (String vcId : getCompletedFutures()) {
         try {
            boolean vcConnInfoChanged = getFutureResult(vcId);
            // If any vcenter connection info has changed, publish all
            // the vcenters to Transfer Service.
            if (vcConnInfoChanged && !publishToTs) {
               publishToTs = true;
            }
         } catch (ExecutionException e) {
            logger.error("Refresh vCenter {} failed, reason: {}.", vcId, e.getCause());
         }
      }
      if (publishToTs) {
         return PHASES.phasePublishLoginInfosToTs();
      }
      return finish();
   }

   public Phase phasePublishLoginInfosToTs() {
      // The publish future is stored under a fixed key so the next phase can fetch its result.
      registerFuture(PUBLISH_VCENTER_TO_TS_FUTURE, vcenterManager.publishVcLoginInfosToTs());
      return PHASES.phaseGetPublishLoginInfosResult();
   }

   public Phase phaseGetPublishLoginInfosResult() {
      try {
         getFutureResult(PUBLISH_VCENTER_TO_TS_FUTURE);
         return finish();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         logger.error("Publish vcenter login info to transfer service failed.", e);
         // Unlike a failed child refresh, a failed publish fails the whole activity by rethrowing
         // the cause wrapped in an unchecked exception.
         throw new RuntimeException(cause);
      }
   }

}
