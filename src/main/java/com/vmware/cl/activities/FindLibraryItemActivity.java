/*
 * Finds library items matching a find spec and returns the ids of those the calling user may read.
 * validate rejects an empty or malformed spec. phaseBegin then queries the item repository and
 * finishes with an empty list when nothing matches; otherwise it submits a CheckPrivilegesActivity
 * for the current user and groups and registers its future. phaseCheckPrivilegesResult finishes
 * with the ids that activity returns.
 */
package com.vmware.cl.activities;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.content.library.ItemTypes;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vcde.common.services.validations.SimpleActivityValidator;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;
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

public class FindLibraryItemActivity extends SimpleActivity<List<String>>
   implements SimpleActivityValidator {

   private static final     FindLibraryItemActivity                     PHASES
      = Phases.of(FindLibraryItemActivity.class);
   private static final     String                                      CHECK_PRIVILEGES_FUTURE
      = "check-privileges-future";
   /**
    * Privilege each matched item is checked against before its id can be returned.
    */
   private static final     String[]
                                          FIND_ITEM_PRIVILEGES
      = {"System.Read"};

   @Autowired
   private                  LibraryItemRepositoryUtil                   itemRepoUtil;
   @Autowired
   private                  SimpleActivityExecutor                      executor;

   private                  ItemTypes.FindSpec                          spec;

   public FindLibraryItemActivity() {

   }

   public FindLibraryItemActivity(ItemTypes.FindSpec spec) {
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId().toString ());
      this.spec = spec;
   }

   @Override
   public void validate() {
      // At least one of the five criteria must be set, and any non-null value counts, including
      // false.
      if (spec.getName() == null &&
         spec.getLibraryId() == null &&
         spec.getSourceId() == null &&
         spec.getType() == null &&
         spec.getCached() == null) {
         throw VapiErrorBuilder
            .build(InvalidArgument.class, MessageKeys.find_item_spec_empty);
      }
      if (spec.getName() != null && spec.getName().isEmpty()) {
         throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.name_empty);
      }
      // Library and source ids are checked for format only, not for existence.
      if (spec.getLibraryId() != null && ClsIdUtils.isInvalidId(spec.getLibraryId())) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
            MessageKeys.invalid_id_format, spec.getLibraryId());
      }
      if (spec.getSourceId() != null && ClsIdUtils.isInvalidId(spec.getSourceId())) {
         throw VapiErrorBuilder.build(InvalidArgument.class,
            MessageKeys.invalid_id_format, spec.getSourceId());
      }

   }

   public Phase phaseBegin() {
      List<URI> resourceIds = itemRepoUtil.findBySpec(spec);

      // With no matches, no privilege-check activity is submitted.
      if (resourceIds.isEmpty()) {
         return finish(Collections.<String>emptyList());
      }

      String userName = SecurityContextHolder.getUsername();
      List<String> groupList = SecurityContextHolder.getGroupNames();
      // A null group list is passed on as a null array, not an empty one.
      String[] groupNames = groupList != null ? groupList
         .toArray(new String[groupList.size()]) : null;

      // The resource type string tells CheckPrivilegesActivity what kind of objects the ids in
      // resourceIds refer to.
      CheckPrivilegesActivity activity = new CheckPrivilegesActivity(userName, groupNames,
         FIND_ITEM_PRIVILEGES, "com.vmware.content.library.Item", resourceIds);
      Future<List<String>> future = executor.submit(activity);
      registerFuture(CHECK_PRIVILEGES_FUTURE, future);
      return PHASES.phaseCheckPrivilegesResult();
   }

   public Phase phaseCheckPrivilegesResult() {
      // The ids from CheckPrivilegesActivity are returned as is, with no further filtering here.
      List<String> itemIds = getUncheckedFutureResult(CHECK_PRIVILEGES_FUTURE);
      return finish(itemIds);
   }
}
