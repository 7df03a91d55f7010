/*
 * Bulk JPQL deletes of file-to-version link rows by file id, each running as its own modifying
 * transaction.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.FileVersionModel;

import java.net.URI;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface FileVersionRepository extends PagingAndSortingRepository<FileVersionModel, FileVersionModel.FileVersionKey> {

   @Query(value = "DELETE FileVersionModel fv WHERE fv.key.fileId = ?1")
   @Modifying
   @Transactional
   void deleteByFileId(URI fileId);

   /**
    * Removes the links of all listed files in one statement; as a bulk delete it skips entity
    * loading, so FileVersionModel instances already in the persistence context are not updated.
    */
   @Query(value = "DELETE FileVersionModel fv WHERE fv.key.fileId IN ?1")
   @Modifying
   @Transactional
   void deleteByFileIds(Iterable<URI> fileIds);

}
