/*
 * Returns the API info of one named file in an update session using two phases. The first phase
 * requests the session's transfer item states asynchronously. The second loads session info from
 * those states, or synchronously when they are null, and looks the file up. Files being updated go
 * through UpdateSessionFileInfoConverter. Existing item files not marked for deletion are reported
 * as READY, and any other name finishes with InvalidArgument.
 */
package com.vmware.cl.activities.sessions.update.file;

import com.vmware.cl.activities.sessions.update.converters.UpdateSessionFileInfoConverter;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.UpdateSessionFile;
import com.vmware.cl.sessions.update.UpdateSessionInfo;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.item.TransferStatus;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.transfer.TransferItemState;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

public class GetUpdateFileActivity extends SimpleActivity<FileTypes.Info> {

    private static final GetUpdateFileActivity PHASES = Phases.of(GetUpdateFileActivity.class);
    private static final String GET_ITEM_STATES_FUTURE = "get-item-states-future";

    @Autowired
    private UpdateSessionService updateSessionService;
    @Autowired
    private UpdateSessionFileInfoConverter updateSessionFileInfoConverter;

    /**
     * Set by the argument constructor and read in phaseValidateResults; the no-argument
     * constructor leaves it null.
     */
    private String fileName;

    public GetUpdateFileActivity() {
    }

    public GetUpdateFileActivity(AsyncContext<FileTypes.Info> asyncContext, URI sessionId, String fileName) {
        super(ClsIdUtils.generateActivityHandle(), sessionId);
        this.fileName = fileName;
    }

    public Phase phaseBegin() {
        URI sessionId = getEntityIdAsUri();

        Future<List<TransferItemState>> itemStatesCallback;
        try {
            itemStatesCallback = updateSessionService.getSessionItemStates(sessionId);
        } catch (SessionNotFoundException e) {
            throw VapiErrorBuilder.build(NotFound.class,
                    MessageKeys.update_session_not_found, sessionId);
        }

        registerFuture(GET_ITEM_STATES_FUTURE, itemStatesCallback);
        return PHASES.phaseValidateResults();
    }

    public Phase phaseValidateResults() {
        URI sessionId = getEntityIdAsUri();
        List<TransferItemState> itemStates = getUncheckedFutureResult(GET_ITEM_STATES_FUTURE);

        UpdateSessionInfo sessionInfo;
        if (itemStates != null) {
            sessionInfo = updateSessionService.getSessionInfo(sessionId, itemStates);
        } else {
            sessionInfo = updateSessionService.getSessionInfoSynchronous(sessionId);
        }

        Set<String> deleteFileSet = sessionInfo.getDeleteFileSet();
        List<String> existingFiles = sessionInfo.getExistingFiles();
        UpdateSessionFile sessionFile = sessionInfo.getUpdateFile(fileName);

        if (sessionFile == null) {
            // session file may be null if this is an existing library item file
            if (!deleteFileSet.contains(fileName) &&
                    existingFiles.contains(fileName)) {
                // The info is built here with only name, NONE source and READY status; size,
                // checksum and bytes transferred stay unset.
                FileTypes.Info info = new FileTypes.Info();
                info.setName(fileName);
                info.setSourceType(FileTypes.SourceType.NONE);
                info.setStatus(TransferStatus.READY);
                return finish(info);
            }

            // The error is passed to finish instead of being thrown, unlike the NotFound raised in
            // phaseBegin.
            return finish(VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.update_session_invalid_file_argument, fileName));
        }

        return finish(updateSessionFileInfoConverter.convert(sessionFile));
    }
}
