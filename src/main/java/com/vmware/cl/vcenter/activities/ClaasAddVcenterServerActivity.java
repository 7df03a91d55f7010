/*
 * Registers a new vCenter server as a chain of phases that share state through addSpec and
 * loginInfo. The first phase connects with the given credentials to read the server's about-info,
 * rejects a server whose lowercased instance uuid is already listed, and encrypts the password.
 * The next phase fetches the SSL thumbprint. Then the entity keyed by that uuid is saved and the
 * login info handed to the manager. When publishing is requested it publishes login infos and
 * waits on the result before finishing with the lowercased guid.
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
import com.vmware.transferinternal.VcenterLoginInfoManager;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.crypto.CryptoService;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vim.binding.vim.AboutInfo;

import java.net.URI;
import java.util.Collections;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class ClaasAddVcenterServerActivity extends SimpleActivity<String> {

    private static final Logger logger =
        LoggerFactory.getLogger(ClaasAddVcenterServerActivity.class);

    /**
     * Each phase returns a call on this object to name the phase that runs next.
     */
    private static final ClaasAddVcenterServerActivity PHASES =
       (ClaasAddVcenterServerActivity) Phases.of(ClaasAddVcenterServerActivity.class);

    /**
     * Key under which the publish Future is registered in one phase and read back in the next.
     */
    private static final String PUBLISH_VCENTER_TO_TS_FUTURE = "publish-vcenter-to-ts-future";

    @Autowired
    private ClaasVcenterManager vcenterManager;

    @Autowired
    VcenterLoginInfoManager tsVcenterLoginInfoManager;

    @Autowired
    private VcenterRepository vcenterRepo;

    @Autowired
    private HttpUtils httpUtils;

    @Autowired
    private CryptoService cryptoService;

    @Autowired
    private VcUtils vcUtils;

    private VcenterTypes.AddSpec addSpec;

    /**
     * Filled across phases: url, guid, user, encrypted password and version in phaseBegin, then
     * thumbprint and connected flag in phaseGetSslThumbprint, before phaseSave reads it.
     */
    private VcenterLoginInfo loginInfo = new VcenterLoginInfo();

    /**
     * When false, as the populate activity passes, phaseSave finishes right away without
     * publishing.
     */
    private boolean publishToTs;

    public ClaasAddVcenterServerActivity() {
        // activity no argument constructor
    }

    public ClaasAddVcenterServerActivity(VcenterTypes.AddSpec addSpec) {
        this(addSpec, true);
    }

    public ClaasAddVcenterServerActivity(VcenterTypes.AddSpec addSpec, boolean publishToTs) {
        super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId());
        this.addSpec = addSpec;
        this.publishToTs = publishToTs;
    }

    public Phase phaseBegin() {

        AboutInfo aboutInfo = null;
        try {
            // Any failure reaching the server becomes InvalidArgument carrying the url, user name
            // and the cause's message.
            aboutInfo = vcUtils.getVcInfo(addSpec.getServerUrl(),
                addSpec.getUserName(), new String(addSpec.getPassword()));
        } catch (Exception e) {
            throw VapiErrorBuilder.build(InvalidArgument.class,
                MessageKeys.invalid_vcenter_server_spec,
                addSpec.getServerUrl(), addSpec.getUserName(), e.getMessage());
        }

        assert (aboutInfo != null);

        // The uuid is lowercased both here and when it becomes the guid, so the duplicate check
        // and the saved id use the same form.
        if (vcenterManager.list().
            contains(aboutInfo.getInstanceUuid().toLowerCase())) {
            throw VapiErrorBuilder.build(AlreadyExists.class,
                MessageKeys.invalid_vcenter_server_spec_already_exists,
                addSpec.getServerUrl(), aboutInfo.getInstanceUuid());
        }

        // Encryption runs after both checks pass, and the encrypted value replaces the one in
        // addSpec, so loginInfo and the saved entity receive only the encrypted password.
        addSpec.setPassword(cryptoService.encrypt(addSpec.getPassword()));

        loginInfo.setServerUrl(addSpec.getServerUrl());
        loginInfo.setServerGuid(aboutInfo.getInstanceUuid().toLowerCase());
        loginInfo.setUserName(addSpec.getUserName());
        loginInfo.setPassword(addSpec.getPassword());
        loginInfo.setVersion(aboutInfo.getVersion());

        return PHASES.phaseGetSslThumbprint();
    }

    public Phase phaseGetSslThumbprint() {

        String sslThumbprint =
            httpUtils.getHttpServerSslThumbprint(addSpec.getServerUrl().toString());
        loginInfo.setSslThumbprint(sslThumbprint);
        // Connected is set once the thumbprint has been fetched.
        loginInfo.setConnected(true);

        return PHASES.phaseSave();
    }

    public Phase phaseSave() {

        // An existing row with this id is reused and overwritten, so saving never adds a second
        // entity for the same server.
        VcenterEntity vcModel = vcenterRepo.findOne(URI.create(loginInfo.getServerGuid()));

        if (vcModel == null) {
            vcModel = new VcenterEntity();
        }

        vcModel.setId(URI.create(loginInfo.getServerGuid()));
        vcModel.setUserName(addSpec.getUserName());
        vcModel.setPassword(addSpec.getPassword());
        vcModel.setServerUrl(addSpec.getServerUrl());
        vcModel.setSslThumbprint(loginInfo.getSslThumbprint());
        vcModel.setVersion(loginInfo.getVersion());
        vcModel.setConnected(loginInfo.isConnected());

        vcenterRepo.save(vcModel);

        // The manager receives the login info only after the entity is saved.
        vcenterManager.updateVcenterLoginInfos(Collections.singletonList(loginInfo));

        if (publishToTs) {
            return PHASES.phasePublishLoginInfosToTs();
        }

        return finish(loginInfo.getServerGuid());
    }

    public Phase phasePublishLoginInfosToTs() {
        // The Future is registered here rather than waited on; the next phase reads its result.
        registerFuture(PUBLISH_VCENTER_TO_TS_FUTURE, vcenterManager.publishVcLoginInfosToTs());
        return PHASES.phaseGetPublishLoginInfosResult();
    }

    public Phase phaseGetPublishLoginInfosResult() {
        try {
            // A failed publish is logged and rethrown wrapped in RuntimeException, failing the
            // activity although the entity was already saved and the login info registered.
            getFutureResult(PUBLISH_VCENTER_TO_TS_FUTURE);
            return finish(loginInfo.getServerGuid());
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            logger.error("Publish vcenter login info to transfer service failed.", e);
            throw new RuntimeException(cause);
        }
    }
}
