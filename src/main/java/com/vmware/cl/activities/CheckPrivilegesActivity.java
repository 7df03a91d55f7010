/*
 * Works out, as an asynchronous activity, which of a list of library or library-item resources a
 * user and their groups hold the given privileges on, and finishes with the list of strings the
 * authorization service returns. The constructor maps the resource type string to an entity type
 * and starts an empty result list. phaseBegin either finishes at once or moves to
 * phaseCheckPrivileges, which registers the batch authorization future. phaseCheckPrivilegesResult
 * then reads that future under the same key and finishes with its value.
 */
package com.vmware.cl.activities;

import com.vmware.cl.authz.AuthorizationService;
import com.vmware.cl.authz.AuthorizationService.EntityType;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * This activity checks the user privileges on each resource.
 */
public class CheckPrivilegesActivity extends SimpleActivity<List<String>> {

   private static final CheckPrivilegesActivity PHASES =
         Phases.of(CheckPrivilegesActivity.class);

   /**
    * Links the future registered in phaseCheckPrivileges to its read in
    * phaseCheckPrivilegesResult, so both phases must use this same key.
    */
   private static final String HAS_PRIVILEGES_FUTURE = "has-privileges-future";

   @Autowired
   private AuthorizationService authorizationService;

   private String userName;

   private String[] groupNames;

   private String[] privilegeNames;

   private EntityType entityType;

   private List<URI> resourceIds;

   private List<String> resultList;

   /**
    * Empty constructor.
    */
   public CheckPrivilegesActivity() {
   }

   /**
    * @param userName:
    *           name of user to check privileges for
    * @param groupNames:
    *           the groups of which the user is a member.
    * @param privilegeNames:
    *           privilege names to be checked.
    * @param resourceType:
    *           the type (library,item) of the resources.
    * @param resourceIds:
    *           the resources ids.
    */
   public CheckPrivilegesActivity(String userName, String[] groupNames, String[] privilegeNames,
         String resourceType, List<URI> resourceIds) {
      super(ClsIdUtils.generateActivityHandle(), ClsIdUtils.generateId().toString());

      this.userName = userName;
      this.groupNames = groupNames;
      this.privilegeNames = privilegeNames;
      this.entityType = resourceTypeToEntityType(resourceType);
      this.resourceIds = resourceIds;

      this.resultList = new ArrayList<String>();
   }

   public Phase phaseBegin() {
      // An empty id list skips the authorization call and finishes with the empty list built in
      // the constructor.
      if (this.resourceIds.isEmpty()) {
         return finish(this.resultList);
      }
      return PHASES.phaseCheckPrivileges();
   }

   public Phase phaseCheckPrivileges() {
      // A null group array is passed on as an empty list, so the batch call never receives null
      // groups.
      List<String> groupNameList =
            (this.groupNames == null) ? Collections.<String> emptyList() : Arrays
                  .asList(this.groupNames);

      registerFuture(HAS_PRIVILEGES_FUTURE,
            this.authorizationService.hasPrivilegesBatch(this.resourceIds, this.entityType,
                  this.userName, groupNameList, this.privilegeNames));
      return PHASES.phaseCheckPrivilegesResult();
   }

   public Phase phaseCheckPrivilegesResult() {
      try {
         // Replaces the empty initial list with the authorization service's result.
         this.resultList = getFutureResult(HAS_PRIVILEGES_FUTURE);
      } catch (ExecutionException e) {
         return finishExecutionException(e, "Error getting user privileges");
      }

      return finish(this.resultList);
   }

   private EntityType resourceTypeToEntityType(String resourceType) {
      // Only the two resource type strings below are accepted. Any other value throws
      // AssertionError, including null when assertions are disabled, because equals(null) is
      // false. An unknown type therefore makes the constructor fail.
      assert resourceType != null;
      if ("com.vmware.content.Library".equals(resourceType)) {
         return EntityType.LIBRARY;
      } else if ("com.vmware.content.library.Item".equals(resourceType)) {
         return EntityType.LIBRARY_ITEM;
      }
      throw new AssertionError("Invalid resource type " + resourceType);
   }
}
