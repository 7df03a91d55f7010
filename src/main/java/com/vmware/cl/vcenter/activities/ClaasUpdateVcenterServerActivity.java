/*
 * Applies a partial update to one registered vCenter. Fields left null in the update spec keep
 * their current login-info values, the merged credentials are checked by logging in, and the
 * result is saved to both the repository and the manager's login info. Phases run in this order:
 * phaseBegin, phaseGetVcInfo, phaseGetSslThumbprint (only when the server URL changed), phaseSave,
 * and then, when updateToTs is true, the publish phase and the phase that waits on its future. The
 * server must report the same instance UUID as the id being updated, so an entry cannot be pointed
 * at a different vCenter.
 */
package com.vmware.cl.vcenter.activities;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.VcenterEntity;
import com.vmware.cl.repositories.VcenterRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.http.HttpUtils;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.cl.vcenter.VcenterLoginInfo;
import com.vmware.cl.vcenter.utils.VcUtils;
import com.vmware.contentinternal.admin.vcloudair.VcenterTypes;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vim.AboutInfo;

import java.net.URI;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to update vcenter server endpoint and publish vcenter login info
 * to transfer service.
 */
@TransientActivity
public class ClaasUpdateVcenterServerActivity extends SimpleActivity<Void>
      implements SimpleActivityValidator {

   private static final Logger logger =
         LoggerFactory.getLogger(ClaasUpdateVcenterServerActivity.class);

   private static final ClaasUpdateVcenterServerActivity PHASES =
         Phases.of(ClaasUpdateVcenterServerActivity.class);

   private static final String PUBLISH_VCENTER_TO_TS_FUTURE = "publish-vcenter-to-ts-future";

   @Autowired
   private ClaasVcenterManager vcenterManager;

   @Autowired
   private VcenterRepository vcenterRepo;

   @Autowired
   private HttpUtils httpUtils;

   @Autowired
   private VcUtils vcUtils;

   @Autowired
   private CryptoService cryptoService;

   private String vcenterId;
   /**
    * Changed in place: phaseBegin fills its null fields and phaseGetVcInfo replaces the password
    * with its encrypted form. Later phases therefore read the merged, encrypted values.
    */
   private VcenterTypes.UpdateSpec updateSpec;
   /**
    * Built in phaseGetVcInfo and read by the thumbprint and save phases.
    */
   private VcenterLoginInfo newVcLoginInfo;

   // If server url is changed, we need to get its ssl thumbprint via http.
   private boolean serverUrlChanged = false;

   // Whether the login infos are published to transfer service after saving.
   private boolean updateToTs = true;

   public ClaasUpdateVcenterServerActivity() {}

   public ClaasUpdateVcenterServerActivity(String vcenterId, VcenterTypes.UpdateSpec updateSpec) {
      // By default, login infos are published to the transfer service after saving.
      this(vcenterId, updateSpec, true);
   }

   public ClaasUpdateVcenterServerActivity(String vcenterId, VcenterTypes.UpdateSpec updateSpec,
                                           boolean updateToTs) {
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());
      this.vcenterId = vcenterId;
      this.updateSpec = updateSpec;
      this.updateToTs = updateToTs;
   }

   @Override
   public void validate() {

   }

   @Override
   public Phase phaseBegin() {
      vcenterManager.getVcenter(vcenterId);
      VcenterLoginInfo loginInfo = vcenterManager.getVcenterLoginInfo(vcenterId);
      // The URL comparison must run before populateUpdateSpec, because after that call the URL is
      // never null. A null URL in the spec means the URL is unchanged and leaves serverUrlChanged
      // false.
      if (updateSpec.getServerUrl() != null) {
         if (!updateSpec.getServerUrl().equals(loginInfo.getServerUrl())) {
            serverUrlChanged = true;
         }
      }
      populateUpdateSpec(loginInfo);
      return PHASES.phaseGetVcInfo();
   }

   private void populateUpdateSpec(VcenterLoginInfo loginInfo) {
      if (updateSpec.getServerUrl() == null) {
         updateSpec.setServerUrl(loginInfo.getServerUrl());
      }
      if (updateSpec.getUserName() == null) {
         updateSpec.setUserName(loginInfo.getUserName());
      }
      if (updateSpec.getPassword() == null) {
         updateSpec.setPassword(loginInfo.getPassword());
      }
   }

   public Phase phaseGetVcInfo() {
      AboutInfo aboutInfo = null;
      try {
         aboutInfo = vcUtils
               .getVcInfo(updateSpec.getServerUrl(), updateSpec.getUserName(),
                          String.valueOf(updateSpec.getPassword()));
      } catch (Exception e) {
         // Any login failure, such as bad credentials or an unreachable URL, reaches the caller as
         // an invalid argument carrying the URL, the user and the underlying message.
         throw VapiErrorBuilder
               .build(InvalidArgument.class, MessageKeys.invalid_vcenter_server_spec,
                      updateSpec.getServerUrl(), updateSpec.getUserName(), e.getMessage());
      }
      assert aboutInfo != null;

      // Check to make sure the vc instance uuid is same as the old one.
      if (!aboutInfo.getInstanceUuid().equalsIgnoreCase(vcenterId)) {
         throw VapiErrorBuilder
               .build(InvalidArgument.class, MessageKeys.invalid_vcenter_server_url_id_mismatch,
                      updateSpec.getServerUrl(), aboutInfo.getInstanceUuid(), vcenterId);
      }
      // The password is encrypted only after the login succeeds, because the login above uses the
      // value as given. The repository and the login info both receive this encrypted form.
      updateSpec.setPassword(cryptoService.encrypt(updateSpec.getPassword()));
      if (newVcLoginInfo == null) {
         newVcLoginInfo = new VcenterLoginInfo();
      }
      newVcLoginInfo.setServerGuid(vcenterId);
      newVcLoginInfo.setServerUrl(updateSpec.getServerUrl());
      newVcLoginInfo.setServerGuid(aboutInfo.getInstanceUuid().toLowerCase());
      newVcLoginInfo.setUserName(updateSpec.getUserName());
      newVcLoginInfo.setPassword(updateSpec.getPassword());
      newVcLoginInfo.setVersion(aboutInfo.getVersion());
      newVcLoginInfo.setConnected(true);
      if (serverUrlChanged) {
         return PHASES.phaseGetSslThumbprint();
      }
      // When the URL is unchanged, the thumbprint already stored for this vCenter is kept and no
      // HTTP fetch is made.
      newVcLoginInfo.setSslThumbprint(vcenterManager.getVcenterLoginInfo(vcenterId).getSslThumbprint());
      return PHASES.phaseSave();
   }

   public Phase phaseGetSslThumbprint() {
      assert serverUrlChanged;
      String sslThumbprint = httpUtils.getHttpServerSslThumbprint(updateSpec.getServerUrl().toString());
      newVcLoginInfo.setSslThumbprint(sslThumbprint);
      return PHASES.phaseSave();
   }

   public Phase phaseSave() {
      // The lookup uses the lower-cased instance UUID. After the check in phaseGetVcInfo, this
      // matches vcenterId apart from case.
      VcenterEntity vcModel = vcenterRepo.findOne(URI.create(newVcLoginInfo.getServerGuid()));
      vcModel.setId(URI.create(newVcLoginInfo.getServerGuid()));
      vcModel.setUserName(updateSpec.getUserName());
      vcModel.setPassword(updateSpec.getPassword());
      vcModel.setServerUrl(updateSpec.getServerUrl());
      vcModel.setSslThumbprint(newVcLoginInfo.getSslThumbprint());
      vcModel.setVersion(newVcLoginInfo.getVersion());
      vcModel.setConnected(newVcLoginInfo.isConnected());
      // Last-connected time is set to now because phaseGetVcInfo has just logged in successfully.
      vcModel.setLastConnectedDate(Calendar.getInstance());
      vcenterRepo.save(vcModel);
      vcenterManager.updateVcenterLoginInfos(Collections.singletonList(newVcLoginInfo));
      // When updateToTs is false, the activity ends after the local save and the transfer service
      // is not told of the change.
      if (updateToTs) {
         return PHASES.phasePublishLoginInfosToTs();
      }
      return finish();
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
         logger.error("Publish vcenter login info to transfer service failed.", e);
         // A failed publish fails the activity, but the repository and login-info changes made in
         // phaseSave remain.
         throw new RuntimeException(cause);
      }
   }

}
