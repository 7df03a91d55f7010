/*
 * Spring Data repository giving CRUD, paging and sorting for group member storage entities keyed
 * by URI, with no extra queries.
 */
package com.vmware.cl.repositories.replication;

import com.vmware.cl.model.replication.GroupMemberStorageEntity;

import java.net.URI;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface GroupMemberStorageRepository extends PagingAndSortingRepository<GroupMemberStorageEntity, URI> {
}
