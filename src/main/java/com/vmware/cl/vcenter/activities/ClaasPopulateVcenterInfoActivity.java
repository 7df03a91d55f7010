/*
 * Builds the manager's vCenter login infos at startup from saved entities plus the configured
 * default server. Saved entities are first loaded into a map keyed by their id string. If the
 * configured default is missing from the map, an add activity runs; if it is present but
 * disconnected, an update activity runs; both are told not to publish themselves. The map is then
 * registered with the manager, the default is set when known, and login infos are published once,
 * the activity finishing with the publish failure's cause or with success.
 */
package com.vmware.cl.vcenter.activities;

import com.vmware.cl.model.VcenterEntity;
import com.vmware.cl.repositories.VcenterRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.vcenter.ClaasVcenterManager;
import com.vmware.cl.vcenter.VcenterLoginInfo;
import com.vmware.contentinternal.admin.vcloudair.VcenterTypes;
import com.vmware.vcde.configuration.ConfigurationService;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ClaasPopulateVcenterInfoActivity extends SimpleActivity<Void> {

    private static final Logger logger =
        LoggerFactory.getLogger(ClaasPopulateVcenterInfoActivity.class);

    private static final ClaasPopulateVcenterInfoActivity PHASES =
        (ClaasPopulateVcenterInfoActivity) Phases.of(ClaasPopulateVcenterInfoActivity.class);

    /**
     * Each key names a Future registered in one phase and read in the following one.
     */
    private static final String ADD_VCENTER_FUTURE = "add-vcenter-future";

    private static final String UPDATE_VCENTER_FUTURE = "update-vcenter-future";

    private static final String PUBLISH_VCENTER_TO_TS_FUTURE = "publish-vcenter-to-ts-future";

    @Autowired
    private ClaasVcenterManager vcenterManager;

    @Autowired
    private SimpleActivityExecutor simpleActivityExecutor;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    private VcenterRepository vcenterRepo;

    /**
     * Set only after a successful add returns its guid, or before updating a disconnected default;
     * while null, phaseUpdateVcInfo leaves the default unchanged.
     */
    private String defaultVcGuid;

    /**
     * Keys are entity ids as strings, so the vc.default value has to match that exact form to be
     * found here.
     */
    private Map<String, VcenterLoginInfo> vcenterLoginInfoMap = new HashMap<>();

    public ClaasPopulateVcenterInfoActivity() {
        super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());
    }

    public Phase phaseBegin() {

        Iterable<VcenterEntity> models = vcenterRepo.findAll();

        for (VcenterEntity model : models) {

            VcenterLoginInfo vcLoginInfo = new VcenterLoginInfo();

            vcLoginInfo.setServerGuid(model.getId().toString());
            vcLoginInfo.setServerUrl(model.getServerUrl());
            vcLoginInfo.setUserName(model.getUserName());
            vcLoginInfo.setPassword(model.getPassword());
            vcLoginInfo.setSslThumbprint(model.getSslThumbprint());
            vcLoginInfo.setVersion(model.getVersion());
            vcLoginInfo.setConnected(model.isConnected());

            vcenterLoginInfoMap.put(vcLoginInfo.getServerGuid(), vcLoginInfo);
        }

        return PHASES.phaseGetDefaultVcenter();
    }

    public Phase phaseGetDefaultVcenter() {

        String serverGuid = configurationService.
            getString("vc.default", null);

        // With no vc.default, the saved entries are still given to updateVcenterLoginInfos before
        // publishing.
        if (serverGuid != null) {
            // Settings are keyed by the default guid; for a guid "abc" the keys are "vc.abc.url",
            // "vc.abc.username" and "vc.abc.password".
            String url = configurationService.
                getString("vc." + serverGuid + ".url");
            String userName = configurationService.
                getString("vc." + serverGuid + ".username");
            String password = configurationService.
                getString("vc." + serverGuid + ".password");

            // Not saved yet: an add activity runs with publishing off, since this activity
            // publishes once at the end.
            if (!vcenterLoginInfoMap.containsKey(serverGuid)) {

                logger.debug("add default vc: {}", serverGuid);
                VcenterTypes.AddSpec vcSpec = new VcenterTypes.AddSpec();
                vcSpec.setUserName(userName);
                vcSpec.setPassword(password.toCharArray());
                vcSpec.setServerUrl(URI.create(url));

                ClaasAddVcenterServerActivity addVcenterActivity =
                    new ClaasAddVcenterServerActivity(vcSpec, false);

                registerFuture(ADD_VCENTER_FUTURE,
                    simpleActivityExecutor.submit(addVcenterActivity));

                return PHASES.phaseGetAddVcenterResult();

            } else if (vcenterLoginInfoMap.get(serverGuid).isConnected() == false) {

                defaultVcGuid = serverGuid;

                // The saved entries reach the manager before the update activity is submitted, so
                // the manager already holds them while the update runs.
                vcenterManager.updateVcenterLoginInfos(new ArrayList<>(vcenterLoginInfoMap.values()));

                logger.debug("update default vc: {}", serverGuid);
                VcenterTypes.UpdateSpec vcSpec = new VcenterTypes.UpdateSpec();
                vcSpec.setUserName(userName);
                vcSpec.setPassword(password.toCharArray());
                vcSpec.setServerUrl(URI.create(url));

                ClaasUpdateVcenterServerActivity updateVcenterActivity =
                    new ClaasUpdateVcenterServerActivity(serverGuid, vcSpec, false);

                registerFuture(UPDATE_VCENTER_FUTURE,
                    simpleActivityExecutor.submit(updateVcenterActivity));

                return PHASES.phaseGetUpdateVcenterResult();

            } else {
                // Saved and connected: nothing is added or updated, and defaultVcGuid stays null,
                // so the default is not set in phaseUpdateVcInfo.
                return PHASES.phaseUpdateVcInfo();
            }
        } else {
            return PHASES.phaseUpdateVcInfo();
        }
    }

    public Phase phaseGetAddVcenterResult() {

        try {
            // The add activity finishes with the lowercased server guid, which becomes the
            // default.
            defaultVcGuid = (String) getFutureResult(ADD_VCENTER_FUTURE);

            return PHASES.phaseUpdateVcInfo();
        } catch (ExecutionException e) {
            // defaultVcGuid stays null here, so no default is set later.
            logger.error("Add vCenter failed.", e);
            // A failed add is logged. The saved entries loaded in phaseBegin are still
            // registered and published.
            return PHASES.phaseUpdateVcInfo();
        }
    }

    public Phase phaseGetUpdateVcenterResult() {

        try {
            getFutureResult(UPDATE_VCENTER_FUTURE);
            // On success the pre-update copy loaded in phaseBegin is dropped, so phaseUpdateVcInfo
            // passes only the other saved entries.
            vcenterLoginInfoMap.remove(defaultVcGuid);
        } catch (ExecutionException e) {
            // defaultVcGuid was already set before the update, so after a failure the server is
            // still made the default and its old entry stays in the map.
            logger.warn("Update vCenter failed during population, ignoring.", e.getCause());
            // if the vCenter seems to be invalid during initialization, we just ignore this case
        }
        return PHASES.phaseUpdateVcInfo();
    }

    public Phase phaseUpdateVcInfo() {

        // Passes a new list of the map's current values, which may have lost the updated default's
        // entry.
        vcenterManager.updateVcenterLoginInfos(new ArrayList<>(vcenterLoginInfoMap.values()));

        if (defaultVcGuid != null) {
            vcenterManager.updateDefaultVcenter(defaultVcGuid);
        }

        return PHASES.phasePublishLoginInfosToTs();
    }

    public Phase phasePublishLoginInfosToTs() {
        registerFuture(PUBLISH_VCENTER_TO_TS_FUTURE, vcenterManager.publishVcLoginInfosToTs());
        return PHASES.phaseGetPublishLoginInfosResult();
    }

    public Phase phaseGetPublishLoginInfosResult() {

        try {
            getFutureResult(PUBLISH_VCENTER_TO_TS_FUTURE);

            // Unlike the add activity, a failed publish finishes this activity with the cause
            // instead of throwing.
            return finish();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            logger.error("Publish vcenter login info to transfer service failed.", e);
            return finish(cause);
        }
    }
}
