/*
 * Adds one file to an update session as a phased activity and finishes with that file's API info.
 * The first phase requests the session's transfer item states asynchronously. The next phase reads
 * them back, loads session info, refreshes preview info, validates the add spec and adds the file.
 * With OVA_SUPPORT enabled, a pulled file also brings in optional files named by the item type's
 * adapter, each fetched from a URI resolved against the main file's source.
 */
package com.vmware.cl.activities.sessions.update.file;

import com.vmware.cl.activities.sessions.converters.ClsTransferEndpointConverter;
import com.vmware.cl.activities.sessions.converters.FileChecksumConverter;
import com.vmware.cl.activities.sessions.update.converters.UpdateSessionFileInfoConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.FileChecksum;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.sessions.update.impl.InternalUpdateSessionService;
import com.vmware.cl.typeadapter.TypeAdapter;
import com.vmware.cl.typeadapters.TypeAdapterManager;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.sessions.UpdateSessionUtils;
import com.vmware.cl.validators.UpdateSessionFileValidator;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.transfer.TransferEndpoint;
import com.vmware.transfer.TransferItemState;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
public class AddUpdateFileActivity extends SimpleActivity<FileTypes.Info> {

    /**
     * A phase method called through PHASES yields the Phase value returned to the toolkit;
     * getTransferItemStates uses it to hand over to phaseGetTransferItemStatesResult.
     */
    private static final AddUpdateFileActivity PHASES = Phases.of(AddUpdateFileActivity.class);
    private static final Logger logger = LoggerFactory.getLogger(AddUpdateFileActivity.class);

    /**
     * Key under which one phase registers the item-states future and the next phase reads it back;
     * both uses must match.
     */
    private static final String GET_ITEM_STATES_FUTURE = "get-item-states-future";

    @Autowired
    private UpdateSessionService updateSessionService;
    @Autowired
    private InternalUpdateSessionService internalUpdateSessionService;
    @Autowired
    private UpdateSessionFileInfoConverter updateSessionFileInfoConverter;
    @Autowired
    private FileChecksumConverter fileChecksumConverter;
    @Autowired
    private ClsTransferEndpointConverter clsTransferEndpointConverter;
    @Autowired
    private TypeAdapterManager typeAdapterManager;
    @Autowired
    private UpdateSessionFileValidator updateSessionValidator;
    @Autowired
    private FeatureManager featureManager;

    /**
     * Set only by the argument constructor. Every phase after the first reads it, so the activity
     * must be created with a spec.
     */
    private FileTypes.AddSpec addSpec;

    /**
     * Set in validateInput from the spec. addOptionalFiles reuses it as the base for optional-file
     * endpoints, so it must be assigned before addFile runs.
     */
    private TransferEndpoint sourceEndpoint;

    public AddUpdateFileActivity() {
    }

    /**
     * The session id becomes the activity's entity id, which each phase reads back through
     * getEntityIdAsUri.
     */
    public AddUpdateFileActivity(AsyncContext<FileTypes.Info> asyncContext, URI sessionId,
            FileTypes.AddSpec addSpec) {
        super(ClsIdUtils.generateActivityHandle(), sessionId);
        this.addSpec = addSpec;
    }

    public Phase phaseBegin() {
        return getTransferItemStates();
    }

    private Phase getTransferItemStates() {
        URI sessionId = getEntityIdAsUri();

        Future<List<TransferItemState>> itemStatesCallback;
        try {
            itemStatesCallback = updateSessionService.getSessionItemStates(sessionId);
        } catch (SessionNotFoundException e) {
            throw VapiErrorBuilder.build(NotFound.class,
                    MessageKeys.update_session_not_found, sessionId);
        }

        registerFuture(GET_ITEM_STATES_FUTURE, itemStatesCallback);
        return PHASES.phaseGetTransferItemStatesResult();
    }

    public Phase phaseGetTransferItemStatesResult() {
        // When the future yields states they feed getSessionInfo. When it yields null,
        // getSessionInfoSynchronous loads the info instead, and preview info is still refreshed
        // with the null value.
        List<TransferItemState> itemStates = getUncheckedFutureResult(GET_ITEM_STATES_FUTURE);
        URI sessionId = getEntityIdAsUri();

        UpdateSessionInfo sessionInfo;
        if (itemStates != null) {
            sessionInfo = updateSessionService.getSessionInfo(sessionId, itemStates);
        } else {
            sessionInfo = updateSessionService.getSessionInfoSynchronous(sessionId);
        }

        updateSessionService.populatePreviewInfo(sessionId, itemStates);

        return validateInput(sessionInfo);
    }

    private Phase validateInput(UpdateSessionInfo sessionInfo) {
        // All three checks run before sourceEndpoint is set and before any file is added.
        updateSessionValidator.checkSourceEndpoint(sessionInfo, addSpec);
        updateSessionValidator.checkIfNewSessionFile(sessionInfo, addSpec);

        updateSessionValidator.checkIfFilePolicyViolated(
                internalUpdateSessionService.getSession(sessionInfo.getId()), addSpec);

        sourceEndpoint = clsTransferEndpointConverter.convert(addSpec.getSourceEndpoint());
        return addFile(sessionInfo);
    }

    private Phase addFile(UpdateSessionInfo sessionInfo) {
        FileChecksum fileChecksum = null;
        com.vmware.content.library.item.FileTypes.ChecksumInfo checksumInfo = addSpec.getChecksumInfo();
        if (checksumInfo != null) {
            fileChecksum = fileChecksumConverter.convert(checksumInfo);
        }

        // The item type's adapter decides storage: when shouldTransferToStorageBacking is false,
        // the file is transferred to the cache only.
        TypeAdapter adapter = typeAdapterManager.lookup(sessionInfo.getItemType());
        boolean transferFileToCacheOnly =
                !UpdateSessionUtils.shouldTransferToStorageBacking(adapter, addSpec.getName());

        // Optional files are added before the main file, using sourceEndpoint set during
        // validation.
        if (featureManager.isEnabled(Feature.OVA_SUPPORT)) {
            // We need to add the downstream files as well right away.
            addOptionalFiles(sessionInfo, adapter, addSpec.getName());
        }

        logger.debug("Adding file {} to session {}", addSpec.getName(), sessionInfo.getId());
        // The main file carries the spec's size and checksum and passes false where optional files
        // pass true.
        UpdateSessionFile sessionFile = updateSessionService.addFile(sessionInfo.getId(),
                addSpec.getName(), addSpec.getSize(), fileChecksum, sourceEndpoint, false,
                transferFileToCacheOnly);

        FileTypes.Info sessionFileInfo = updateSessionFileInfoConverter
                .convert(sessionFile);
        return finish(sessionFileInfo);
    }

    private void addOptionalFiles(UpdateSessionInfo sessionInfo, TypeAdapter adapter,
            String newSessionFile) {

        // Nothing is added when the item type has no adapter or the file is not pulled from a
        // source endpoint, so pushed uploads never get optional files.
        if (adapter == null || !FileTypes.SourceType.PULL.equals(addSpec.getSourceType())) {
            return;
        }

        // If the session holds x and the new file is y, the adapter receives {x, y}. Any optional
        // file it returns that equals x or y is skipped.
        Set<String> sessionFiles = new HashSet<>(sessionInfo.getUpdateFileSet());
        sessionFiles.add(newSessionFile);

        Set<String> optionalFiles = adapter.getOptionalFiles(sessionFiles);
        for (String optionalFile : optionalFiles) {
            if (sessionFiles.contains(optionalFile)) {
                continue; // file is already added
            }
            TransferEndpoint optionalFileSrcEndpoint =
                    buildSourceEndpoint(sourceEndpoint, optionalFile);
            // Optional files are only transferred to a temporary target
            final boolean transferToTemporaryTarget = true;

            logger.debug("Adding optional file {} to session {}.", optionalFile,
                    sessionInfo.getId());
            // size and checksum are left unknown for optional files
            updateSessionService.addFile(sessionInfo.getId(), optionalFile, null, null,
                    optionalFileSrcEndpoint, true,
                    transferToTemporaryTarget);
        }
    }

    private TransferEndpoint buildSourceEndpoint(
            TransferEndpoint baseSourceEndpoint, String fileName) {
        TransferEndpoint endpoint = new TransferEndpoint();
        // URI.resolve replaces the base URI's last path segment: a base of /dir/a with name b
        // gives /dir/b. The SSL thumbprint is copied from the main source.
        endpoint.setUri(baseSourceEndpoint.getUri().resolve(fileName));
        endpoint.setSslCertificateThumbprint(baseSourceEndpoint.getSslCertificateThumbprint());
        return endpoint;
    }
}
