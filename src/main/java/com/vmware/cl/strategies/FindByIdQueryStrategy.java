/*
 * Supplies one page of identifiers with no filter, passing the caller's page request straight to
 * the pageable repository's findAllIds; the repository is fixed at construction.
 */
package com.vmware.cl.strategies;

import com.vmware.cl.repositories.PageableIdRepository;

import java.net.URI;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class FindByIdQueryStrategy implements QueryStrategy  {
   private final PageableIdRepository repository;

   public FindByIdQueryStrategy(PageableIdRepository repo) {
      this.repository = repo;
   }

   @Override
   public Page<URI> findAllIds(PageRequest pageRequest) {
      return repository.findAllIds(pageRequest);
   }
}
