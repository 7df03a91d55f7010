/*
 * Declares a paged listing of entity ids alone, which repositories extend and bind to their own
 * JPQL query.
 */
package com.vmware.cl.repositories;

import java.net.URI;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface PageableIdRepository {
   public Page<URI> findAllIds(final Pageable pageable);
}
