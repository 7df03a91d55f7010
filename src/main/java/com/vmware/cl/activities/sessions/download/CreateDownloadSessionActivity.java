/*
 * Activity that creates a download session for a library item and returns its ID string, with its
 * result cached. validate checks that the item named in createSpec exists. phaseBegin starts the
 * asynchronous creation and registers the returned future under a key. It then names
 * phaseWaitForCreateSession, which reads the new session URI from that future. The activity
 * finishes with the URI combined with the server GUID.
 */
package com.vmware.cl.activities.sessions.download;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.content.library.item.DownloadSessionModel;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcloud.activity.CacheResult;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import javax.persistence.Transient;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to create a download session.
 */
//CHECKSTYLE:OFF
@CacheResult
public class CreateDownloadSessionActivity extends SimpleActivity<String>
        implements SimpleActivityValidator {

    /**
     * Used only to name the next phase: phaseBegin returns PHASES.phaseWaitForCreateSession()
     * instead of calling the method on this instance.
     */
    private static final CreateDownloadSessionActivity PHASES       = Phases
            .of(CreateDownloadSessionActivity.class);
    /**
     * Shared key linking the future registered in phaseBegin to its lookup in
     * phaseWaitForCreateSession; both must use the same string.
     */
    private static final String                        CREATE_SESSION_FUTURE = "create-session-future";

    private DownloadSessionModel                       createSpec;
    private URI                                        sessionId;
    @Transient
    private AsyncContext<String> asyncContext;

    @Autowired()
    private DownloadSessionService                     downloadSessionService;
    @Autowired()
    private LibraryItemValidator                       libraryItemValidator;
    @Autowired()
    private IdUtilityService                           idUtilityService;

    /**
     * Constructs this activity for serialization.
     */
    public CreateDownloadSessionActivity() {
    }

    /**
     * Constructor of this activity.
     *
     * @param clientToken
     *            the client token for this activity
     * @param asyncContext
     *            the async context to be used for this activity
     * @param createSpec
     *            the create specification
     */
    public CreateDownloadSessionActivity(final String clientToken,
            final AsyncContext<String> asyncContext,
            final DownloadSessionModel createSpec) {
        // The client token becomes the activity handle, so it must parse as a URI; URI.create
        // throws IllegalArgumentException otherwise. The entity ID is freshly generated.
        super(URI.create(clientToken), ClsIdUtils.generateId());
        this.createSpec = createSpec;
        this.asyncContext = asyncContext;
    }

    /**
     * Validates that the library item from the <tt>createSpec</tt> exists.
     */
    @Override
    public void validate() {
        this.libraryItemValidator
                .checkLibraryItemExists(this.createSpec.getLibraryItemId());
    }

    @Override
    public Phase phaseBegin() {
        // The library item ID from the spec is a string and is parsed to a URI here. The activity
        // handle is passed along with the session request.
        final ListenableFuture<URI> createSessionFuture = this.downloadSessionService
                .create(URI.create(this.createSpec.getLibraryItemId()),
                        this.getHandle(), true,
                        true);

        this.registerFuture(CREATE_SESSION_FUTURE, createSessionFuture);
        return PHASES.phaseWaitForCreateSession();
    }

    public Phase phaseWaitForCreateSession() {
        // The raw session URI is kept in a field as part of the activity state before the GUID is
        // added.
        this.sessionId = this.getUncheckedFutureResult(CREATE_SESSION_FUTURE);

        // The returned string is the session URI with this server's GUID added, the same form
        // ListDownloadSessionActivity reports.
        return finish(ClsIdUtils.addServerGuid(this.sessionId, this.idUtilityService.getServerGuid()));
    }
}
