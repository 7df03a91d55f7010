/*
 * Re-checks one stored vCenter by logging in with its saved credentials, then records its
 * connection state and reported version in both the repository and the manager's login info.
 * phaseBegin builds the updated entity and passes it to phaseSave. The Boolean result tells the
 * caller whether the connection state or version changed. A failed login is not an error: it marks
 * the vCenter disconnected and still counts as a change.
 */
package com.vmware.cl.vcenter.activities;

import com.vmware.cl.model.VcenterEntity;
import com.vmware.cl.repositories.VcenterRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.cl.vcenter.VcenterLoginInfo;
import com.vmware.cl.vcenter.utils.VcUtils;
import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vim.AboutInfo;

import java.net.URI;
import java.util.Calendar;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ClaasRefreshVcenterServerActivity extends SimpleActivity<Boolean> {

   private static final Logger logger = LoggerFactory.getLogger(ClaasRefreshVcenterServerActivity.class);

   private static final ClaasRefreshVcenterServerActivity PHASES = Phases
         .of(ClaasRefreshVcenterServerActivity.class);

   @Autowired
   private ClaasVcenterManager vcenterManager;

   @Autowired
   private VcenterRepository vcenterRepo;

   @Autowired
   private VcUtils vcUtils;

   @Autowired
   private CryptoService cryptoService;

   private URI vcenterId;
   /**
    * Set in phaseBegin and returned by phaseSave as the activity result.
    */
   private boolean vcenterChanged = false;

   public ClaasRefreshVcenterServerActivity() {}

   public ClaasRefreshVcenterServerActivity(URI vcenterId) {
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());
      this.vcenterId = vcenterId;
   }

   @Override
   public Phase phaseBegin() {
      VcenterEntity vcModel = vcenterRepo.findOne(vcenterId);
      // This check runs only when assertions are enabled; otherwise a missing id fails with a
      // NullPointerException when the server URL is read below.
      assert vcModel != null;
      AboutInfo aboutInfo = null;
      try {
         aboutInfo = vcUtils
               .getVcInfo(vcModel.getServerUrl(), vcModel.getUserName(), new
                     String(cryptoService.decrypt(vcModel.getPassword())));
      } catch (Exception e) {
         logger.warn("Cannot get vCenter info by server url ({}) and user {}",
                     vcModel.getServerUrl(), vcModel.getUserName(), e);
         vcModel.setConnected(false);
         vcenterChanged = true;
         return PHASES.phaseSave(vcModel);
      }
      assert aboutInfo != null;
      // Example: with a stored entry of connected=true and version "6.5", a server reporting "6.5"
      // gives no change. A server reporting "6.7", or a stored entry that was disconnected, sets
      // the flag. The version comparison ignores case.
      if (!vcModel.isConnected()
            || !aboutInfo.getVersion().equalsIgnoreCase(vcModel.getVersion())) {
         vcenterChanged = true;
      }
      // Connected state and last-connected time are refreshed on every successful login, even when
      // nothing else changed.
      vcModel.setConnected(true);
      vcModel.setLastConnectedDate(Calendar.getInstance());
      if (!aboutInfo.getVersion().equalsIgnoreCase(vcModel.getVersion())) {
         logger.debug("vCenter {} version is changed from {} to {}", vcenterId,
                      vcModel.getVersion(), aboutInfo.getVersion());
         vcModel.setVersion(aboutInfo.getVersion());
      }
      return PHASES.phaseSave(vcModel);
   }

   public Phase phaseSave(VcenterEntity vcModel) {
      vcenterRepo.save(vcModel);
      VcenterLoginInfo loginInfo = vcenterManager.getVcenterLoginInfo(vcenterId.toString());
      loginInfo.setVersion(vcModel.getVersion());
      loginInfo.setConnected(vcModel.isConnected());
      // The login info receives the entity's password in its stored, encrypted form.
      loginInfo.setPassword(vcModel.getPassword());
      vcenterManager.updateVcenterLoginInfos(Collections.singletonList(loginInfo));
      return finish(vcenterChanged);
   }
}
