/*
 * Repository for replication group entities; besides the inherited CRUD and paging methods it
 * lists every group id in one unpaged query.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.ReplicationGroupEntity;

import java.net.URI;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface ReplicationGroupRepository extends PagingAndSortingRepository<ReplicationGroupEntity, URI> {
	@Query(value="SELECT group.id from ReplicationGroupEntity group")
	List<URI> findAllIds();
}
