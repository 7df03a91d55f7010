/*
 * Supplies one page of identifiers from the library repository, restricted to the library type
 * fixed at construction; the caller's page request and that type are passed through unchanged to
 * findAllIdsByType.
 */
package com.vmware.cl.strategies;

import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.repositories.LibraryRepository;

import java.net.URI;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class FindByIdAndTypeQueryStrategy implements QueryStrategy {
   private final LibraryRepository repository;
   private final LibraryTypeEnum type;

   public FindByIdAndTypeQueryStrategy(LibraryRepository repo, LibraryTypeEnum libraryType) {
      this.repository = repo;
      this.type = libraryType;
   }

   @Override
   public Page<URI> findAllIds(PageRequest pageRequest) {
      return repository.findAllIdsByType(type, pageRequest );
   }
}
