/*
 * Repository for files of update sessions, keyed by session and file, used to find stale files and
 * to bulk-delete one session's files.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.UpdateSessionFileEntity;

import java.net.URI;
import java.util.Calendar;
import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.transaction.annotation.Transactional;

public interface UpdateSessionFileRepository extends PagingAndSortingRepository<UpdateSessionFileEntity, UpdateSessionFileEntity.SessionFileKey> {

   /**
    * Selects files created before the cutoff whose session id matches no version id of the file's
    * own library item.
    */
   @Query(value = "SELECT sessionFile from UpdateSessionFileEntity sessionFile WHERE sessionFile.creationDate < ?1 "
         + "AND sessionFile.key.sessionId NOT IN "
         + "(SELECT version.id from LibraryItemVersionModel version WHERE version.libraryItemId = sessionFile.libraryItemId)")
   List<UpdateSessionFileEntity> findByCreationTime(Calendar creationTime);

   @Modifying
   @Transactional
   @Query(value = "DELETE FROM UpdateSessionFileEntity sessionFile WHERE sessionFile.key.sessionId = ?1")
   void deleteBySessionId(URI sessionId);
}
