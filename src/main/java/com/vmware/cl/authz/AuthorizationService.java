package com.vmware.cl.authz;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Interface to check privileges of users and/or groups on
 * libraries, library items and other entities.
 */
public interface AuthorizationService {

    /*
     * Entity type for which privileges are being checked
     */
    enum EntityType {
        /**
         * One type applies to every id in a call, including the batch form, so mixed entity kinds
         * need separate calls.
         */
        LIBRARY,
        LIBRARY_ITEM,
        VM_TEMPLATE,
        DATASTORE
    }

    /**
     * Check if the given user/group has the required privileges on the entity.
     *
     * @param entityId
     *            uri of the entity
     * @param entityType
     *            Type of the entity
     * @param username
     *            username with domain
     * @param groups
     *            group/s of the user
     * @param privileges
     *            names of the privileges to check
     * @return true if the user has all the privileges on the entity
     */
    boolean hasPrivileges(URI entityId, EntityType entityType, String username, List<String> groups,
                          String[] privileges);

    /**
     * Batch check if the given user/group has the required privileges on the entities.
     *
     * @param entityIds
     *            list of entity ids
     * @param entityType
     *            Type of the entity
     * @param username
     *            username with domain
     * @param groups
     *            group/s of the user
     * @param privileges
     *            names of the privileges against each of the entityIds
     * @return a future returning the ids of the entities for which the user
     *            has all the privileges
     */
    Future<List<String>> hasPrivilegesBatch(List<URI> entityIds, EntityType entityType,
                                             String username, List<String> groups, String[] privileges);
}
