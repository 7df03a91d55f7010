/*
 * Finds libraries matching a find spec and returns the ids of those the calling user may read.
 * phaseBegin queries the repository and finishes at once with an empty list when nothing matches.
 * Otherwise it submits a CheckPrivilegesActivity for the current user and groups to the executor
 * and registers its future. phaseCheckPrivilegesResult then finishes with the list that activity
 * produced.
 */
package com.vmware.cl.activities;

import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.LibraryTypes;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vsphere.common.impl.SecurityContextHolder;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import org.springframework.beans.factory.annotation.Autowired;

public class FindLibraryActivity extends SimpleActivity<List<String>> {

   private static final     FindLibraryActivity                         PHASES
      = Phases.of(FindLibraryActivity.class);
   private static final     String                                      CHECK_PRIVILEGES_FUTURE
      = "check-privileges-future";
   /**
    * Privilege each matched library is checked against before its id can be returned.
    */
   private static final     String[]
                                          FIND_LIBRARY_PRIVILEGES
      = {"System.Read"};

   @Autowired
   private                  LibraryRepositoryUtil                       libraryRepoUtil;
   @Autowired
   private                  SimpleActivityExecutor                      executor;

   private                  LibraryTypes.FindSpec                       spec;

   public FindLibraryActivity() {

   }

   public FindLibraryActivity(LibraryTypes.FindSpec spec) {
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId().toString ());
      this.spec = spec;
   }

   public Phase phaseBegin() {
      List<URI> resourceIds = libraryRepoUtil.findBySpec(spec);

      // With no matches, no privilege-check activity is submitted at all.
      if (resourceIds.isEmpty()) {
         return finish(Collections.<String>emptyList());
      }

      String userName = SecurityContextHolder.getUsername();
      List<String> groupList = SecurityContextHolder.getGroupNames();
      // A null group list is passed on as a null array, not an empty one.
      String[] groupNames = groupList != null ? groupList
         .toArray(new String[groupList.size()]) : null;

      CheckPrivilegesActivity activity = new CheckPrivilegesActivity(userName, groupNames,
         FIND_LIBRARY_PRIVILEGES, "com.vmware.content.Library", resourceIds);
      Future<List<String>> future = executor.submit(activity);
      // Registered under the key that phaseCheckPrivilegesResult reads in the next phase.
      registerFuture(CHECK_PRIVILEGES_FUTURE, future);
      return PHASES.phaseCheckPrivilegesResult();
   }

   public Phase phaseCheckPrivilegesResult() {
      // The list from CheckPrivilegesActivity is returned as is, with no further filtering here.
      List<String> libraryIds = getUncheckedFutureResult(CHECK_PRIVILEGES_FUTURE);
      return finish(libraryIds);
   }
}
