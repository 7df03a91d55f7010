/*
 * Supplies one page of identifiers from the library item repository, filtered by a type string
 * fixed at construction; each call passes the page request and that string to findAllIdsByType
 * unchanged.
 */
package com.vmware.cl.strategies;

import com.vmware.cl.repositories.LibraryItemRepository;

import java.net.URI;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class FindByTypeQueryStrategy implements QueryStrategy {
   private final LibraryItemRepository repository;
   private final String type;

   public FindByTypeQueryStrategy(LibraryItemRepository libraryItemRepository, String type) {
      this.repository = libraryItemRepository;
      this.type = type;
   }

   @Override
   public Page<URI> findAllIds(PageRequest pageRequest) {
      return repository.findAllIdsByType(type, pageRequest);
   }
}
