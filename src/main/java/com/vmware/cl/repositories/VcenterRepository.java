/*
 * Repository for vCenter entities keyed by URI that also provides the paged id listing declared by
 * PageableIdRepository.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.VcenterEntity;

import java.net.URI;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface VcenterRepository extends PagingAndSortingRepository<VcenterEntity, URI>, PageableIdRepository {
   /**
    * Binds the inherited paged id method to a query that selects ids only.
    */
   @Override
   @Query(value = "select l.id from VcenterEntity l")
   public Page<URI> findAllIds(final Pageable pageable);
}
