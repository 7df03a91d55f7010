/*
 * Validates the pending transfers of an update session and reports invalid and missing files as a
 * ValidationResult. phaseBegin starts validation through the update session service and registers
 * the returned future. phaseHandleValidationResult then reads the AdapterResult, turns each
 * invalid file into a named error with a localized message, collects missing file names, and sets
 * hasErrors when either collection is non-empty. A missing session yields NotFound whether it is
 * detected when validation starts or surfaces as the cause of the future's failure; any other
 * failure cause finishes the activity unchanged.
 */
package com.vmware.cl.activities.sessions.update.file;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.sessions.exceptions.SessionNotFoundException;
import com.vmware.cl.sessions.update.UpdateSessionService;
import com.vmware.cl.typeadapter.AdapterResult;
import com.vmware.cl.typeadapter.InvalidFile;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.exceptions.ExceptionUtils;
import com.vmware.content.library.item.updatesession.FileTypes;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ValidateUpdateFileActivity extends SimpleActivity<FileTypes.ValidationResult> {

    private static final Logger logger =
            LoggerFactory.getLogger(ValidateUpdateFileActivity.class);

    private static final ValidateUpdateFileActivity PHASES =
            (ValidateUpdateFileActivity) Phases.of(ValidateUpdateFileActivity.class);

    /**
     * Key shared by the two phases for registering and reading back the validation future.
     */
    private static final String VALIDATE_FUTURE = "validate-future";

    @Autowired
    private UpdateSessionService updateSessionService;

    public ValidateUpdateFileActivity() {
    }

    public ValidateUpdateFileActivity(final AsyncContext<FileTypes.ValidationResult> context,
            final URI sessionId) {
        super(ClsIdUtils.generateActivityHandle(), sessionId);
    }

    @Override
    public Phase phaseBegin() {
        URI sessionId = getEntityIdAsUri();

        try {
            ListenableFuture<AdapterResult> future =
                    updateSessionService.validateTransfers(sessionId);

            registerFuture(VALIDATE_FUTURE, future);
        } catch (SessionNotFoundException e) {
            // A session that is already missing when validation starts ends the activity at once
            // with NotFound, and the second phase is skipped.
            return finish(new NotFound());
        }
        return PHASES.phaseHandleValidationResult();
    }

    public Phase phaseHandleValidationResult() {
        URI sessionId = getEntityIdAsUri();

        try {
            // If validation failed, this throws ExecutionException, which is handled below.
            AdapterResult result = getFutureResult(VALIDATE_FUTURE);

            List<FileTypes.ValidationError> invalidFiles = new ArrayList<>();
            // A set, so a missing file reported more than once appears only once in the result.
            Set<String> missingFiles = new HashSet<>();

            for (InvalidFile file : result.getInvalidFiles().values()) {
                assert (file.getReason() != null);

                FileTypes.ValidationError failureReason =
                        new FileTypes.ValidationError();

                failureReason.setName(file.getFileName());
                failureReason.setErrorMessage(
                        MessageKeys.update_session_file_validation.getLocalizable(
                                file.getFileName(),
                                file.getReason()));
                invalidFiles.add(failureReason);
            }

            // These entries use the item-level FileTypes class, not the update-session one
            // imported above, hence the fully qualified name.
            for (com.vmware.content.library.item.FileTypes.Info file : result.getMissingFiles()) {
                missingFiles.add(file.getName());
            }

            FileTypes.ValidationResult validationResult =
                    new FileTypes.ValidationResult();
            validationResult.setInvalidFiles(invalidFiles);
            validationResult.setMissingFiles(missingFiles);
            // Either kind of problem flags the result; for example, one missing file and no
            // invalid files gives hasErrors true.
            validationResult.setHasErrors(missingFiles.size() > 0 || invalidFiles.size() > 0);

            return finish(validationResult);
        } catch (ExecutionException e) {
            // The unwrapped cause is what gets tested, so a session that disappeared during
            // validation is still reported as NotFound.
            Throwable cause = ExceptionUtils.unwrap(e);

            logger.error("error while validating session {}", sessionId, cause);
            if (cause instanceof SessionNotFoundException) {
                return finish(new NotFound());
            } else {
                // Any other cause finishes the activity as a failure with that throwable.
                return finish(cause);
            }
        }
    }
}
