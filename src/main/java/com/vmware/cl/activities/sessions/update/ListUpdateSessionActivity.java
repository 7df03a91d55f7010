/*
 * Returns the ids of update sessions for the current user, optionally narrowed to one library
 * item, each combined with this server's GUID. phaseBegin checks that the item exists when one is
 * given. phaseGetSessionList then queries the service with the item id and the username from the
 * security context, and maps each session URI to a string.
 */
package com.vmware.cl.activities.sessions.update;

import com.vmware.cl.sessions.update.UpdateSessionService;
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
 * Provides functionality for obtaining a list of update session ids.
 */
public class ListUpdateSessionActivity extends SimpleActivity<List<String>> {

   private final static ListUpdateSessionActivity PHASES = Phases.of(
         ListUpdateSessionActivity.class);
   private URI libraryItemId;
   @Autowired
   private UpdateSessionService updateSessionService;
   @Autowired
   private LibraryItemValidator libaryItemValidator;
   @Autowired
   private IdUtilityService idUtilityService;

   public ListUpdateSessionActivity() {
   }

   public ListUpdateSessionActivity(URI libraryItemId) {
      super(ClsIdUtils.generateActivityHandle(),
            (libraryItemId == null) ? ClsIdUtils.generateId() : libraryItemId);
      this.libraryItemId = libraryItemId;
   }

   @Override
   public Phase phaseBegin() {
      if (libraryItemId != null) {
         libaryItemValidator.checkLibraryItemExists(libraryItemId);
      }
      return PHASES.phaseGetSessionList();
   }

   public Phase phaseGetSessionList() {
      // The assert runs only when assertions are enabled; otherwise a null username is passed
      // straight to listSessions.
      assert SecurityContextHolder.getUsername() != null;

      List<URI> sessionIds = updateSessionService
            .listSessions(libraryItemId, SecurityContextHolder.getUsername());

      // The raw Transformer casts each element to URI and fetches the server GUID for every
      // element. The resulting collection is then copied into an ArrayList to match the List
      // result type.
      Collection<String> sessionCollection = CollectionUtils.collect(
            sessionIds, new Transformer() {

               @Override
               public Object transform(Object sessionId) {
                  return ClsIdUtils.addServerGuid(
                        (URI)sessionId, idUtilityService.getServerGuid());
               }
            });
      List<String> sessions = new ArrayList<String>();
      sessions.addAll(sessionCollection);

      return finish(sessions);
   }
}
