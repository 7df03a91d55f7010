/*
 * Repository for storage records keyed by URI, adding a derived lookup that returns all storages
 * of a given type.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.StorageModel;

import java.net.URI;
import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface StorageRepository extends PagingAndSortingRepository<StorageModel, URI> {
   List<StorageModel> findByType(String type);
}
