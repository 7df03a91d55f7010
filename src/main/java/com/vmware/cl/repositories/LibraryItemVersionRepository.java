/*
 * Queries over library item versions: an item's versions newest first, its old versions that no
 * file links to, and the ids of all its versions.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.LibraryItemVersionModel;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface LibraryItemVersionRepository extends PagingAndSortingRepository<LibraryItemVersionModel, URI> {
   List<LibraryItemVersionModel> findByLibraryItemIdOrderByCreationDateDesc(URI libraryItemId);

   /**
    * The correlated subquery counts FileVersionModel rows per version and keeps only versions with
    * zero; creationDate must be strictly before the cutoff, so a version created exactly at the
    * cutoff is kept.
    */
   @Query( "SELECT version FROM LibraryItemVersionModel version "
      + "WHERE (SELECT COUNT(fv.key.fileId) FROM FileVersionModel fv WHERE fv.key.libraryItemVersionId = version.id) = 0 "
      + "AND version.libraryItemId = ?1 AND version.creationDate < ?2")
   List<LibraryItemVersionModel> findOldVersionWithoutFilesByCreationDate(URI libraryItemId, Calendar creationDate);

   @Query( "SELECT id FROM LibraryItemVersionModel version WHERE version.libraryItemId = ?1" )
   List<URI> findVersionIdByItemId(URI libraryItemId);

}
