/*
 * Removes one vCenter in order: it tears down the vCenter's property collector and session handle,
 * deletes the repository entry and login info, then publishes the remaining login infos to the
 * transfer service. Each step runs in its own phase. The publish result is fetched in a separate
 * phase through a future registered under a fixed key.
 */
package com.vmware.cl.vcenter.activities;

import com.vmware.cl.repositories.VcenterRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.vcde.vspheremgmt.propertycollector.VcPropertyCollectorManager;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to remove vcenter server and publish the vcenter removal to
 * transfer service.
 */
@TransientActivity
public class ClaasRemoveVcenterServerActivity extends SimpleActivity<Void> {

   private static final Logger logger = LoggerFactory.getLogger(
         ClaasRemoveVcenterServerActivity.class);

   private static final ClaasRemoveVcenterServerActivity PHASES = Phases.of(
         ClaasRemoveVcenterServerActivity.class);

   private static final String PUBLISH_VCENTER_TO_TS_FUTURE = "publish-vcenter-to-ts-future";

   @Autowired
   private ClaasVcenterManager vcenterManager;

   @Autowired
   private VcenterRepository vcenterRepo;

   @Autowired
   private VcPropertyCollectorManager vcPropertyCollectorManager;

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * The vCenter id as a string. It serves directly as the key for the collector, the handle and
    * the login info, and is converted to a URI for the repository.
    */
   private String vcId;

   public ClaasRemoveVcenterServerActivity() {
   }

   public ClaasRemoveVcenterServerActivity(String vcId) {
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());
      this.vcId = vcId;
   }

   @Override
   public Phase phaseBegin() {
      vcenterManager.getVcenter(vcId);
      vcPropertyCollectorManager.removePropertyCollector(vcId);
      vcVimHandleFactory.remove(vcId);
      return PHASES.phaseRemoveVcenter();
   }

   public Phase phaseRemoveVcenter() {
      // URI.create throws IllegalArgumentException if vcId is not a valid URI, before anything is
      // deleted from the repository. By then, phaseBegin has already removed the collector and the
      // handle.
      vcenterRepo.delete(URI.create(vcId));
      vcenterManager.removeVcenterLoginInfo(vcId);
      return PHASES.phasePublishLoginInfosToTs();
   }

   public Phase phasePublishLoginInfosToTs() {
      registerFuture(PUBLISH_VCENTER_TO_TS_FUTURE, vcenterManager.publishVcLoginInfosToTs());
      return PHASES.phaseGetPublishLoginInfosResult();
   }

   public Phase phaseGetPublishLoginInfosResult() {
      try {
         getFutureResult(PUBLISH_VCENTER_TO_TS_FUTURE);
         return finish();
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         // A failed publish fails the activity, but the deletions made in earlier phases stay in
         // place.
         logger.error("Publish vcenter login info to transfer service failed.", e);
         throw new RuntimeException(cause);
      }
   }
}
