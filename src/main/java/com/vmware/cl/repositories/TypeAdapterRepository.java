/*
 * Repository for type adapter records keyed by URI, with a derived query returning all adapters
 * tied to one version id.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.TypeAdapterModel;

import java.net.URI;
import java.util.List;

import org.springframework.data.repository.PagingAndSortingRepository;

public interface TypeAdapterRepository extends PagingAndSortingRepository<TypeAdapterModel,URI> {
	
	public List<TypeAdapterModel> findByVersionId(URI versionId);
}
