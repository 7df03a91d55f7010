/*
 * Checks a user's privileges against the inventory service when the cls-enterprise profile is
 * active. A single check runs synchronously: the entity id becomes an inventory document URI, then
 * a pooled ProviderClient is borrowed and its access-control service is queried. A batch check
 * instead wraps the ids in a HasPrivilegesBatchActivity and hands it to the shared executor,
 * returning its future without waiting. The server GUID from IdUtilityService is used in the id
 * conversions.
 */
package com.vmware.cl.authz.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.authz.AuthorizationService;
import com.vmware.cl.authz.activities.HasPrivilegesBatchActivity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.IdUtilityService;
import com.vmware.vcde.util.PooledAutoCloseFactory;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.query.client.provider.ProviderClient;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * An implementation of the {@code AuthorizationService} that uses the INVSVC
 * {@code AuthorizationService} to determine authorizations.
 */
@Profile("cls-enterprise")
@Service("authorizationService")
public class VcAuthorizationService implements AuthorizationService {

   private static final Logger logger = LoggerFactory.getLogger(
         VcAuthorizationService.class);

   @Autowired
   private SimpleActivityExecutor executor;

   /**
    * Each borrowed client must be closed to return it to the pool, which the try-with-resources in
    * the private hasPrivileges does.
    */
   @Autowired
   @Qualifier("invsvcClientPooledAutoCloseFactory")
   private PooledAutoCloseFactory<ProviderClient> invsvcFactory;

   @Autowired
   private IdUtilityService idUtilityService;

   @Override
   public boolean hasPrivileges(URI entityId,
                                EntityType entityType,
                                String username,
                                List<String> groups,
                                String[] privileges) {
      assert entityType != null;
      // Conversion happens outside the try in the private overload, so an invalid id or an
      // unsupported type propagates to the caller instead of becoming false.
      URI documentId = toDocumentId(entityId, entityType);
      assert documentId != null;

      return hasPrivileges(documentId, username, groups, privileges);
   }

   @Override
   public Future<List<String>> hasPrivilegesBatch(List<URI> entityIds,
                                                  EntityType entityType,
                                                  String username,
                                                  List<String> groups,
                                                  String[] privilegeNames) {
      // The activity takes groups as an array; null groups stay null rather than becoming an empty
      // array.
      String[] groupsArray = null;
      if (groups != null) {
         groupsArray = groups.toArray(new String[groups.size()]);
      }

      // toResourceType runs before submission, so a VM_TEMPLATE or DATASTORE type throws
      // AssertionError here, synchronously; batches only support libraries and library items.
      HasPrivilegesBatchActivity activity = new HasPrivilegesBatchActivity(entityIds,
                                                                           toResourceType(entityType),
                                                                           privilegeNames,
                                                                           username,
                                                                           groupsArray);
      // Failures of the activity itself surface through the returned future, not as exceptions
      // from this method.
      ListenableFuture<List<String>> future = executor.submit(activity);

      return future;
   }

   private boolean hasPrivileges(URI documentId,
                                 String username,
                                 List<String> groups,
                                 String[] privileges) {
      try (PooledAutoCloseFactory.PooledAutoClose<ProviderClient> closeable =
                 invsvcFactory.getAutoCloseable()) {
         ProviderClient invsvcClient = closeable.getClient();

         com.vmware.vim.binding.dataservice.accesscontrol.AuthorizationService authz =
               invsvcClient.getAuthorizationService();

         String[] groupsArray = null;
         if (groups != null) {
            groupsArray = groups.toArray(new String[groups.size()]);
         }

         return authz.hasPrivileges(documentId, username, groupsArray, privileges);
      } catch (Exception ex) {
         // Any failure while borrowing the client or querying it is logged, with the exception
         // passed as the trailing argument, and reported as a denial, so an error and a refusal
         // both return false.
         logger.error("Unable to authorize user {} for privileges {} against document {}.",
                      username,
                      privileges,
                      documentId, ex);
         return false;
      }
   }

   /**
    * Library types are converted through ClsIdUtils, while VM templates and datastores are first
    * qualified with the server GUID and then turned into a validated managed object reference of
    * the expected class.
    */
   private URI toDocumentId(URI entityId, EntityType entityType) {
      switch (entityType) {
      case LIBRARY:
         return ClsIdUtils.toLibraryDocId(entityId,
                                          idUtilityService.getServerGuid());

      case LIBRARY_ITEM:
         return ClsIdUtils.toLibraryItemDocId(entityId,
                                              idUtilityService.getServerGuid());

      case VM_TEMPLATE: {
         String templateIdWithGuid =
               IdUtils.getVapiIdWithServerGuid(entityId.toString(),
                                               idUtilityService.getServerGuid());
         ManagedObjectReference templateMoRef =
               IdUtils.getValidatedMoRef(templateIdWithGuid, VirtualMachine.class);
         return IdUtils.createDocumentUri(templateMoRef);
      }

      case DATASTORE: {
         String dsIdWithGuid =
               IdUtils.getVapiIdWithServerGuid(entityId.toString(),
                                               idUtilityService.getServerGuid());
         ManagedObjectReference dsMoRef =
               IdUtils.getValidatedMoRef(dsIdWithGuid, Datastore.class);
         return IdUtils.createDocumentUri(dsMoRef);
      }

      // Reached for any EntityType constant not handled above; an AssertionError is thrown whether
      // or not assertions are enabled.
      default:
         throw new AssertionError("Invalid entity type " + entityType);
      }
   }

   /**
    * Only the two content-library types have a resource type string for the batch activity.
    */
   private String toResourceType(EntityType entityType) {
      switch (entityType) {
      case LIBRARY:
         return "com.vmware.content.Library";

      case LIBRARY_ITEM:
         return "com.vmware.content.library.Item";

      default:
         throw new AssertionError("Invalid entity type " + entityType);
      }
   }
}
