/*
 * Grants every authorization check for the cls-cloud profile, and is registered under the same
 * bean name as the enterprise variant so only one of them is active per profile.
 */
package com.vmware.cl.authz.impl;

import com.vmware.cl.authz.AuthorizationService;
import com.vmware.cl.utils.concurrent.DoneFuture;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Trivial implementation of the {@code AuthorizationService} for the cloud
 * environment (ie. no authorization).
 */
@Profile("cls-cloud")
@Service("authorizationService")
public class CloudAuthorizationService implements AuthorizationService {

   @Override
   public boolean hasPrivileges(URI entityId,
                                EntityType entityType,
                                String username,
                                List<String> groups,
                                String[] privileges) {
      // Grants regardless of entity, user, groups or requested privileges, including null
      // arguments, because none of them is read.
      return true;
   }

   @Override
   public Future<List<String>> hasPrivilegesBatch(List<URI> entityIds,
                                                  EntityType entityType,
                                                  String username,
                                                  List<String> groups,
                                                  String[] privilegeNames) {
      // No entity id is examined and no work is submitted; the caller gets a new DoneFuture built
      // without any result list.
      return new DoneFuture<List<String>>();
   }
}
