/*
 * Lists the files of an update session as FileTypes.Info entries, in two phases. phaseBegin asks
 * the update session service for a future of the session's transfer item states and registers it
 * under a key. phaseValidateResults runs next and reads that future back. It builds the session
 * info from those states, or fetches it synchronously when no states came back, and converts each
 * file being updated. Existing files that are neither updated nor marked for deletion are added as
 * ready entries with no source, so the result covers both changed and untouched files.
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
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

public class ListUpdateFileActivity extends SimpleActivity<List<FileTypes.Info>> {

    /**
     * Handle used to name the next phase that phaseBegin returns, as in
     * PHASES.phaseValidateResults().
     */
    private static final ListUpdateFileActivity PHASES =
            (ListUpdateFileActivity) Phases.of(ListUpdateFileActivity.class);

    /**
     * Key that phaseBegin registers the item-state future under and phaseValidateResults reads it
     * back by; both phases must use the same string.
     */
    private static final String GET_ITEM_STATES_FUTURE = "get-item-states-future";

    @Autowired
    private UpdateSessionService updateSessionService;

    @Autowired
    private UpdateSessionFileInfoConverter updateSessionFileInfoConverter;

    public ListUpdateFileActivity() {
    }

    /**
     * The session URI becomes the activity's entity id, which each phase reads back through
     * getEntityIdAsUri.
     */
    public ListUpdateFileActivity(final AsyncContext<List<FileTypes.Info>> context,
            final URI sessionId) {
        super(ClsIdUtils.generateActivityHandle(), sessionId);
    }

    @Override
    public Phase phaseBegin() {

        URI sessionId = getEntityIdAsUri();

        Future<List<TransferItemState>> itemStatesCallback;
        try {
            itemStatesCallback = updateSessionService.getSessionItemStates(sessionId);
        } catch (SessionNotFoundException e) {
            // A missing session is thrown to the caller as a vAPI NotFound error built from the
            // session-not-found message key, instead of finishing the activity.
            throw VapiErrorBuilder.build(NotFound.class,
                    MessageKeys.update_session_not_found, sessionId);
        }

        registerFuture(GET_ITEM_STATES_FUTURE, itemStatesCallback);

        return PHASES.phaseValidateResults();
    }

    public Phase phaseValidateResults() {
        URI sessionId = getEntityIdAsUri();

        List<FileTypes.Info> result = new ArrayList<>();
        // The future's result may be null, in which case the session info is fetched synchronously
        // instead of being built from item states.
        List<TransferItemState> itemStates = getUncheckedFutureResult(GET_ITEM_STATES_FUTURE);
        UpdateSessionInfo sessionInfo;

        if (itemStates != null) {
            sessionInfo = updateSessionService.getSessionInfo(sessionId, itemStates);
        } else {
            sessionInfo = updateSessionService.getSessionInfoSynchronous(sessionId);
        }
        updateSessionService.populatePreviewInfo(sessionId, itemStates);

        Set<String> fileSet = sessionInfo.getUpdateFileSet();
        Set<String> deleteFileSet = sessionInfo.getDeleteFileSet();
        // Copied into a new list so that striking out updated names below changes only this local
        // list.
        List<String> existingFiles = new ArrayList<>(sessionInfo.getExistingFiles());
        // Each updated file is converted, and its name is removed from the existing list so it is
        // not listed twice; for example, existing {a, b, c}, updated {b} and deleted {c} yield b
        // as converted plus a as a NONE/READY entry.
        for (String fileName : fileSet) {
            UpdateSessionFile sessionFile = sessionInfo.getUpdateFile(fileName);

            result.add(updateSessionFileInfoConverter.convert(sessionFile));
            existingFiles.remove(fileName);
        }

        // Whatever existing files remain were not touched by this session, unless they are
        // scheduled for deletion, which are skipped.
        for (String existingFile : existingFiles) {
            if (deleteFileSet.contains(existingFile)) {
                continue;
            }
            FileTypes.Info info = new FileTypes.Info();
            info.setName(existingFile);
            info.setSourceType(FileTypes.SourceType.NONE);
            info.setStatus(TransferStatus.READY);
            result.add(info);
        }

        return finish(result);
    }

}
