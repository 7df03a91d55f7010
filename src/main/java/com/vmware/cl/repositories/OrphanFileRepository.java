/*
 * Spring Data repository for orphan file records keyed by URI, with lookups by unique name or
 * storage URI and a query for records whose status is not ERROR.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.OrphanFileModel;

import java.net.URI;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface OrphanFileRepository extends PagingAndSortingRepository<OrphanFileModel, URI> {
   OrphanFileModel getByUniqueName(String uniqueName);

   List<OrphanFileModel> findByStorageUri(URI storageUri);

   @Query(value = "SELECT file FROM OrphanFileModel file WHERE file.status <> 'ERROR'")
   List<OrphanFileModel> findCleanableOrphanFiles();
}
