/*
 * Persists libraries and their storage backings through the library and storage repositories, with
 * JPA criteria queries for lookups. Storage updates replace a library's whole storage set with
 * freshly saved storage rows. Deletion removes a library and then each storage it referenced.
 * Publishing marks a library as published with no authentication.
 */
package com.vmware.cl.repositories.impl;

import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.LibraryTypeEnum;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.cl.repositories.LibraryRepository;
import com.vmware.cl.repositories.LibraryRepositoryUtil;
import com.vmware.cl.repositories.StorageRepository;
import com.vmware.content.LibraryTypes;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.StorageBacking;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class LibraryRepositoryUtilImpl implements LibraryRepositoryUtil{
	@Autowired
	private LibraryRepository libraryRepo;
	
	@Autowired
	private StorageRepository storageRepo;
	
	@PersistenceContext
	private EntityManager em;
	
	@Override
	public List<LibraryEntity> findByStorageId(URI storageId) {		
		// Queries with a StorageModel that carries only the given id, matching libraries that hold
		// that storage.
		return libraryRepo.findByStorages(StorageModel.withId(storageId));
	}
	
	@Override
	public List<StorageModel> getStorages(URI libraryId) {
		// Always returns a new list, which is empty when the library or its storage set is
		// missing.
		List<StorageModel> storageList = new ArrayList<>();
		LibraryEntity library = libraryRepo.findOne(libraryId);
		if (library == null) {
			return storageList;
		}		
		Set<StorageModel> storageSet = library.getStorages();
		if (storageSet == null) {			
			return storageList;
		}
		 storageList.addAll(storageSet);
		return storageList;
	}
	

	@Override
	@Transactional
	public void updateStorages(URI libraryId, Collection<StorageBacking> storageBackings) {
		// Each backing is converted and saved first, so ids are assigned before the library's set
		// is rebuilt from them.
		List<StorageModel> storageModels = new ArrayList<>(storageBackings.size());
		List<URI> storageModelIds = new ArrayList<>(storageBackings.size());
		for (StorageBacking backing : storageBackings) {
			storageModels.add(StorageUtil.toStorageModel(backing));
		}		
		storageRepo.save(storageModels);
		
		for (StorageModel model : storageModels) {
			storageModelIds.add(model.getId());
		}
		LibraryEntity model = libraryRepo.findOne(libraryId);
		// The old storages are dropped from the library's set but are not deleted here.
		model.getStorages().clear();
		for (URI storageModelId : storageModelIds) {
			model.getStorages().add(storageRepo.findOne(storageModelId));
		}
		libraryRepo.save(model);
	}	

	@Override
	@Transactional
	public void deleteLibraryAndStorage(URI libraryId) {
		LibraryEntity model = libraryRepo.findOne(libraryId);
		if (model == null) {
			return;
		}

		// The storage set is read before the library is deleted, then each storage in it is
		// deleted individually.
		Set<StorageModel> storages = model.getStorages();
		libraryRepo.delete(libraryId);
		for (StorageModel storage : storages) {
			storageRepo.delete(storage);
		}
	}
	
	@Override
	public List<URI> findBySpec(LibraryTypes.FindSpec spec) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<URI> criteria = builder.createQuery(URI.class);
		Root<LibraryEntity> root = criteria.from(LibraryEntity.class);

		// Predicates are combined with AND. The name matches without regard to case, and the type
		// is mapped to LibraryTypeEnum by its name, so a name with no matching constant makes
		// valueOf throw IllegalArgumentException.
		List<Predicate> predicates = new ArrayList<Predicate>();
		
		if (spec.getName() != null) {
			Expression<String> name = root.<String>get("name").as(String.class);
			predicates.add(builder.equal(builder.lower(name), spec.getName().toLowerCase()));
		}
		if (spec.getType() != null) {
			predicates.add(builder.equal(root.<LibraryTypeEnum>get("type"), 
					LibraryTypeEnum.valueOf(spec.getType().toString())));
		}
		criteria.select(root.<URI>get("id").as(URI.class));
		criteria.where(predicates.toArray(new Predicate[predicates.size()]));

		return em.createQuery(criteria).getResultList();
	}
	
	@Override
	public StorageModel findStorageByStorageUriAndLibraryId(URI storageUri, URI libraryId) {
		// Returns the first storage of the library whose URI equals the given one, or null.
		List<StorageModel> storages = getStorages(libraryId);
		
		for (StorageModel storage : storages) {
			if (storage.getStorageUri().equals(storageUri)) {
				return storage;
			} 
		}
		
		return null;
	}
	

	@Override
	public void publishMasterLibraryAndUpdateGroupInfo(URI libraryId, URI replicationGroupId, URI publishUrl) {		
		LibraryEntity libEntity = libraryRepo.findOne(libraryId);		
		// Sets the publish URL, the published flag and the replication group, and uses no
		// authentication with null credentials.
		libEntity.setPublishUrl(publishUrl);
		libEntity.setPublished(true);
		libEntity.setReplicationGroupId(replicationGroupId);
		libEntity.setPublishAuthenticationMethod(PublishInfo.AuthenticationMethod.NONE, null, null);		
		libraryRepo.save(libEntity);
		
	}

}
