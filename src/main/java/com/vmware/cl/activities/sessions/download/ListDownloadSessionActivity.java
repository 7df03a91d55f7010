/*
 * Two-phase activity that lists the download sessions of the current user, optionally only those
 * of one library item. phaseBegin checks that the item exists when an item ID was given, then
 * names phaseGetSessionList. That phase asks the service for session URIs filtered by the item ID
 * and the username from the security context. Each URI gets the server GUID added, and the
 * activity finishes with the resulting strings.
 */
package com.vmware.cl.activities.sessions.download;

import com.vmware.cl.sessions.download.DownloadSessionService;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.cl.validators.LibraryItemValidator;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vsphere.common.impl.SecurityContextHolder;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity to list the download sessions of the current user, optionally restricted to one library item.
 */
public class ListDownloadSessionActivity extends SimpleActivity<List<String>> {

    private static final ListDownloadSessionActivity PHASES = Phases
            .of(ListDownloadSessionActivity.class);
    /**
     * Null means no item filter; the value is passed to listSessions as is, null included.
     */
    private URI libraryItemId;

    @Autowired
    private DownloadSessionService downloadSessionService;
    @Autowired
    private LibraryItemValidator libaryItemValidator;
    @Autowired
    private IdUtilityService idUtilityService;

    /**
     * Constructs this activity for serialization.
     */
    public ListDownloadSessionActivity() {
    }

    /**
     * Constructs the activity to list sessions for the item with the given ID.
     *
     * @param libraryItemId
     *         the ID of the item whose sessions are to be listed
     */
    public ListDownloadSessionActivity(URI libraryItemId) {
        // With no item, the entity ID is a freshly generated ID; with an item it is the item ID.
        // The field below keeps the null so the listing stays unfiltered.
        super(ClsIdUtils.generateActivityHandle(), libraryItemId == null ? ClsIdUtils.generateId()
                : libraryItemId);
        this.libraryItemId = libraryItemId;
    }

    @Override
    public Phase phaseBegin() {
        // The existence check runs only when a filter was given, since a null ID lists sessions
        // for every item.
        if (this.libraryItemId != null) {
            this.libaryItemValidator.checkLibraryItemExists(this.libraryItemId);
        }

        return PHASES.phaseGetSessionList();
    }

    public Phase phaseGetSessionList() {
        // The assert runs only with assertions enabled; otherwise a null username reaches
        // listSessions unchecked.
        assert SecurityContextHolder.getUsername() != null;

        List<URI> sessionIds = this.downloadSessionService.listSessions(this.libraryItemId,
                SecurityContextHolder.getUsername());

        // The commons-collections collect and Transformer API is raw-typed, hence the cast and the
        // suppressed warning. Each URI gets the same server-GUID form that
        // CreateDownloadSessionActivity returns, so listed IDs match those handed out at creation.
        @SuppressWarnings("unchecked")
        Collection<String> sessionCollection = CollectionUtils.collect(sessionIds, new Transformer() {
            @Override
            public Object transform(Object sessionId) {
                return ClsIdUtils.addServerGuid((URI) sessionId,
                        ListDownloadSessionActivity.this.idUtilityService.getServerGuid());
            }
        });
        // collect yields only a Collection, so it is copied into an ArrayList to match the List
        // result type. The order follows the iteration order of sessionIds.
        List<String> sessions = new ArrayList<String>();
        sessions.addAll(sessionCollection);

        return finish(sessions);
    }

}
