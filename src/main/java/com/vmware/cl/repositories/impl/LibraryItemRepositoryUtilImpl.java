/*
 * Persists and reads content library items, which are stored as an item row plus versioned rows,
 * files, file-to-version links, storages, metadata and type adapters. Writes go through the
 * repositories inside transactions. They finish with updateVersionAndItem, so each saved version
 * also refreshes its item's last modified date. Reads assemble a LibraryItemData from the newest
 * version, which is the first one when versions are sorted by creation date, newest first. Item
 * sizes are recomputed from the files linked to a version after file changes. Lookups by filter
 * are built as JPA criteria queries over a file-count view.
 */
package com.vmware.cl.repositories.impl;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.cl.exception.InvalidVersionException;
import com.vmware.cl.exception.LibraryItemNotFoundException;
import com.vmware.cl.model.FileModel;
import com.vmware.cl.model.FileVersionModel;
import com.vmware.cl.model.LibraryItemData;
import com.vmware.cl.model.LibraryItemModel;
import com.vmware.cl.model.LibraryItemVersionFileViewModel;
import com.vmware.cl.model.LibraryItemVersionModel;
import com.vmware.cl.model.MetadataModel;
import com.vmware.cl.model.StorageModel;
import com.vmware.cl.model.TypeAdapterModel;
import com.vmware.cl.repositories.FileRepository;
import com.vmware.cl.repositories.FileVersionRepository;
import com.vmware.cl.repositories.LibraryItemRepository;
import com.vmware.cl.repositories.LibraryItemRepositoryUtil;
import com.vmware.cl.repositories.LibraryItemVersionRepository;
import com.vmware.cl.repositories.MetadataRepository;
import com.vmware.cl.repositories.StorageRepository;
import com.vmware.cl.repositories.TypeAdapterRepository;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.utils.file.FileUtils;
import com.vmware.cl.utils.versioning.VersionUtils;
import com.vmware.content.library.ItemModel;
import com.vmware.content.library.ItemTypes;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Component
public class LibraryItemRepositoryUtilImpl implements LibraryItemRepositoryUtil {
	private static final Logger logger = LoggerFactory.getLogger(LibraryItemRepositoryUtilImpl.class);
	@Autowired
	private LibraryItemRepository itemRepo;
	@Autowired
	private LibraryItemVersionRepository versionRepo;
	@Autowired
	private FileRepository fileRepo;
	@Autowired
	private FileVersionRepository fileVersionRepo;
	
	@Autowired
	private TypeAdapterRepository typeAdapterRepo;

	@Autowired
	private StorageRepository storageRepo;

	@Autowired
	private MetadataRepository metadataRepo;

	@PersistenceContext
	private EntityManager em;
	
	@Override
	@Transactional
	public void updateVersion(URI libraryItemVersionId, List<FileModel> files) {
		// Starts with the target version, and grows with every other version that shares an
		// updated file, because their sizes change too.
		Set<URI> libraryItemVersionsUpdated = new HashSet<>();
		libraryItemVersionsUpdated.add(libraryItemVersionId);

		// create hashmap containing new files with file names as unique keys
		Map<String, FileModel> fileMap = new HashMap<String, FileModel>();
		// Files with duplicate names collapse to the last one in the list.
		for (FileModel file : files) {
			fileMap.put(file.getName(), file);
		}

		// fetch existing files matching specified version
		List<FileModel> existingFiles = fileRepo.findByLibraryItemVersionId(libraryItemVersionId);

		// match existing files with new files by unique keys (name)
		for (FileModel existingFile : existingFiles) {
			// Example: new files A and B with existing A and C updates A in place, saves B as new
			// and links it to this version, and leaves C untouched.
			FileModel updatedFile = fileMap.get(existingFile.getName());
			// update file attributes
			if (updatedFile != null) {
				//Collect library item version ids, whose item size needs to be updated
				libraryItemVersionsUpdated.addAll(fileRepo.findLibraryItemVersionsUsingFile(existingFile.getId()));
				// Only size, href and on-disk state are copied, so the existing row keeps its id
				// and its links to other versions.
				existingFile.setSize(updatedFile.getSize());
				existingFile.setHref(updatedFile.getHref());
				existingFile.setOnDisk(updatedFile.isOnDisk());
				fileRepo.save(existingFile);
				// remove updated file from new file list
				fileMap.remove(updatedFile.getName());
			}
		}
		// save the rest, unmatched files
		Iterable<FileModel> newFiles = fileRepo.save(fileMap.values());
		List<FileVersionModel> newFileVersions = new ArrayList<>(fileMap.size());
		for (FileModel newFile : newFiles) {
			newFileVersions.add(new FileVersionModel(libraryItemVersionId, newFile.getId()));
		}
		fileVersionRepo.save(newFileVersions);

		//Update size for all the library item versions
		for(URI versionId : libraryItemVersionsUpdated) {
			// The size is recomputed from the version's current file links and saved together with
			// the owning item, so the item's last modified date moves as well.
			LibraryItemVersionModel versionModel = versionRepo.findOne(versionId);
			if(versionModel != null) {
				versionModel.setSize(getLibraryItemSize(versionModel.getId()));
				updateVersionAndItem(versionModel);
			}
		}
	}

	@Override
	@Transactional
	public LibraryItemVersionModel saveItemVersion(URI itemId, ItemModel creationSpec, URI sourceId,
												   Long metadataVersion, Long metadataGenerationNum, Long contentVersion, URI itemPath) {
		// Creates the item row with the caller's id, then a first version with a freshly generated
		// id that points back to that item.
		LibraryItemModel itemModel = new LibraryItemModel();
		itemModel.setName(creationSpec.getName());		
		
		// A null or empty type is stored as the empty string, so the item type is never null.
		if(creationSpec.getType()!= null && !creationSpec.getType().isEmpty()) {
			itemModel.setType(creationSpec.getType());		
		} else {
			itemModel.setType("");
		}
		
		itemModel.setId(itemId);
		itemModel.setLibraryId(URI.create(creationSpec.getLibraryId()));
		// The item path is set only when one is given, leaving the model's default otherwise.
		if (itemPath != null) {
			itemModel.setItemPath(itemPath);
		}
		itemModel = itemRepo.save(itemModel);

		LibraryItemVersionModel itemVersionModel = new LibraryItemVersionModel();
		itemVersionModel.setId(ClsIdUtils.generateId());
		itemVersionModel.setName(creationSpec.getName());
		itemVersionModel.setLibraryItemId(itemId);
		itemVersionModel.setSourceId(sourceId);
		itemVersionModel.setDescription(creationSpec.getDescription());

		// Each optional counter is set only when supplied, so null leaves the version model's
		// default in place.
		if (metadataVersion != null) {
			itemVersionModel.setMetadataVersion(metadataVersion);
		}
		if (metadataGenerationNum != null) {
			itemVersionModel.setMetadataGenerationNum(metadataGenerationNum);
		}
		if(contentVersion != null) {
			itemVersionModel.setContentVersion(contentVersion);
		}

		itemVersionModel = versionRepo.save(itemVersionModel);		

		return itemVersionModel;
	}

	@Override
	public ItemModel toLibraryItem(URI id) {
		// Returns null when the item or any version of it is missing.
		LibraryItemData itemData = getLatestData(id);
		if (itemData == null) {
			return null;
		}
		return toLibraryItem(itemData);
	}

	@Override
	public ItemModel toLibraryItem(LibraryItemData itemData) {
		if (itemData == null) {
			return null;
		}
		LibraryItemModel itemModel = itemData.getItemModel();
		LibraryItemVersionModel versionModel = itemData.getVersionModel();
		// Item-level fields come from the item row; size, name, description and the version
		// strings come from the version row.
		ItemModel item = new ItemModel();
		item.setId(itemModel.getId().toString());
		item.setLibraryId(itemModel.getLibraryId().toString());
		item.setCreationTime(itemModel.getCreationDate());
		item.setLastModifiedTime(itemModel.getLastModifiedDate());
		item.setLastSyncTime(itemModel.getLastSyncDate());
		item.setType(itemModel.getType());

		assert (versionModel != null);
		item.setSize(versionModel.getSize());
		item.setName(versionModel.getName());
		item.setDescription(versionModel.getDescription());
		// The version string is the version model's database version, the same value update later
		// expects back as currentVersion.
		item.setVersion(Long.toString(versionModel.getDatabaseVersion()));
		item.setContentVersion(VersionUtils.getLibraryItemContenVersion(versionModel));
		item.setMetadataVersion(Long.toString(versionModel.getMetadataVersion()));

		if (versionModel.getSourceId() != null) {
			item.setSourceId(versionModel.getSourceId().toString());
		}

		return item;
	}

	@Override
	public LibraryItemVersionModel getLatestVersion(URI itemId) {
		// The repository orders by creation date descending, so element 0 is the newest version;
		// no versions gives null.
		List<LibraryItemVersionModel> versions = versionRepo.findByLibraryItemIdOrderByCreationDateDesc(itemId);
		if (versions.isEmpty()) {
			return null;
		}
		return versions.get(0);
	}

	@Override
	public List<FileModel> getLatestFiles(URI itemId) {
		// Loads the newest version together with its file list.
		return getLatestData(itemId, true).getFileModels();
	}

	@Override
	public void update(URI itemId, String currentVersion, ItemModel updateSpec, Long metadataVersion,
			Long metadataGenerationNum) {
		// An optimistic lock conflict is turned into InvalidVersionException, which carries the
		// database version of the conflicting entity and the caller's version string.
		try {
			updateInternal(itemId, currentVersion, updateSpec, metadataVersion, metadataGenerationNum);
		} catch (javax.persistence.OptimisticLockException e) {
			throw new InvalidVersionException(itemId,
					Long.toString(((LibraryItemVersionModel) e.getEntity()).getDatabaseVersion()), currentVersion);
		}
	}

	@Transactional
	public void updateInternal(URI itemId, String currentVersion, ItemModel updateSpec, Long metadataVersion,
			Long metadataGenerationNum) {
		LibraryItemModel itemModel = itemRepo.findOne(itemId);
		if (itemModel == null) {
			throw new LibraryItemNotFoundException(itemId);
		}

		// Edits always apply to the newest version; an item with no version is treated as
		// inconsistent.
		LibraryItemVersionModel versionModel = getLatestVersion(itemId);
		if (versionModel == null) {
			logger.error("Cannot find the LibraryItemVersionModel for {}, the object might be inconsistent.", itemId);
			throw new InvalidVersionException(itemId, currentVersion, "Version model is not available");
		}

		// The caller's version is written onto the model before saving, so a stale value can
		// surface as the optimistic lock conflict handled in update. A non-numeric string makes
		// Long.parseLong throw NumberFormatException.
		if (currentVersion != null && !currentVersion.isEmpty()) {
			versionModel.setDatabaseVersion(Long.parseLong(currentVersion));
		}
		// A name goes to both item and version; type only to the item; description only to the
		// version. Null fields leave values as they are.
		if (updateSpec.getName() != null) {
			itemModel.setName(updateSpec.getName());
			versionModel.setName(updateSpec.getName());
		}
		if (updateSpec.getType() != null) {
			itemModel.setType(updateSpec.getType());
		}
		if (updateSpec.getDescription() != null) {
			versionModel.setDescription(updateSpec.getDescription());
		}

		// With no explicit metadata version the current one is bumped by one, for example 4
		// becomes 5. The generation number is stored even when it is null.
		long newMetadataVersion = (metadataVersion) == null ? versionModel.getMetadataVersion() + 1 : metadataVersion.longValue();
		versionModel.setMetadataVersion(newMetadataVersion);
		versionModel.setMetadataGenerationNum(metadataGenerationNum);

		updateVersionAndItem(versionModel, itemModel);
	}

	@Override
	public boolean isItemCachedForVersion(URI versionId) {
		// Cached means no uncached files and at least one file, so a version with no files counts
		// as not cached.
		if(fileRepo.getNonCachedCount(versionId) != 0) {
			return false;
		}
		
		// Check if any file is cached
		if(fileRepo.getTotalFileCount(versionId) != 0) {
			return true;
		}

		return false;
	}
	
	@Override
	public LibraryItemData getDataByVersionId(URI versionId) {
		return getDataByVersionId(versionId, false);
	}

	@Override
	@Transactional
	public LibraryItemData getDataByVersionId(URI versionId, boolean includeFiles) {
		// Returns null when either the version or its item is missing. The file list stays null
		// unless includeFiles is set.
		LibraryItemVersionModel version = versionRepo.findOne(versionId);
		if (version == null) {
			return null;
		}

		List<FileModel> files = null;
		if (includeFiles) {
			files = fileRepo.findByLibraryItemVersionId(version.getId());
		}

		LibraryItemModel item = itemRepo.findOne(version.getLibraryItemId());
		if (item == null) {
			return null;
		}

		return new LibraryItemData(item, version, files);
	}

	@Override
	public LibraryItemData getLatestData(URI itemId) {
		return getLatestData(itemId, false);
	}

	@Override
	@Transactional
	public LibraryItemData getLatestData(URI itemId, boolean includeFiles) {
		// Same shape as getDataByVersionId, but the version is resolved as the item's newest one.
		LibraryItemModel item = itemRepo.findOne(itemId);
		if (item == null) {
			return null;
		}
		LibraryItemVersionModel version = getLatestVersion(itemId);
		if (version == null) {
			return null;
		}

		List<FileModel> files = null;
		if (includeFiles) {
			files = fileRepo.findByLibraryItemVersionId(version.getId());
		}

		return new LibraryItemData(item, version, files);
	}

	@Override
	public Long getLibraryItemSize(URI libraryItemVersionId) {
		List<FileModel> fileModels = fileRepo.findByLibraryItemVersionId(libraryItemVersionId);
		Long itemSize = 0l;
		for (FileModel fileModel : fileModels) {
			// A size of -1 is skipped rather than subtracted; for example, sizes 10, -1 and 5 give
			// 15.
			if (fileModel.getSize() == -1)
				continue;

			itemSize += fileModel.getSize();
		}

		return itemSize;
	}

	@Override
	@Transactional
	public LibraryItemVersionModel saveItemVersion(LibraryItemVersionModel versionModel, List<FileModel> fileModels,
												   List<FileVersionModel> fileVersionModels, List<FileVersionModel> fileVersionToBeDeleted,
												   List<TypeAdapterModel> typeAdapterModels, List<MetadataModel> metadataModels) {

		// Storages are deduplicated and saved before the files, so the files reference the saved
		// shared storage rows.
		Collection<StorageModel> fileStorages = ensureUniqueFileStorages(fileModels);
		if (!fileStorages.isEmpty()) {
			storageRepo.save(fileStorages);
		}
		fileRepo.save(fileModels);
		fileVersionRepo.save(fileVersionModels);
		// After files and links are in place, the version is saved and the item's modified date
		// refreshed. Metadata and type adapters follow, and the obsolete file links are removed
		// last. All of this runs in one transaction.
		LibraryItemVersionModel updateVersion = updateVersionAndItem(versionModel);
		
		metadataRepo.save(metadataModels);
		
		typeAdapterRepo.save(typeAdapterModels);
		fileVersionRepo.delete(fileVersionToBeDeleted);
		

		return updateVersion;
	}

	@Override
	@Transactional
	public void deleteItemFiles(URI versionId) {
		List<FileModel> fileModels = fileRepo.findByLibraryItemVersionId(versionId);
		if (!fileModels.isEmpty()) {
			// After the files are deleted, every file-version link pointing at them is removed
			// too, including links from older versions in the item's history.
			fileRepo.delete(fileModels);

			// Delete references to these deleted files which exist in previous versions in
			// library item history
			List<URI> fileIds = FileUtils.getFileIds(fileModels);

			fileVersionRepo.deleteByFileIds(fileIds);
		}
	}

	/**
	 * For a given file list, find all the storages and build a map of unique storages,
	 * using the 'storageUri' field as the unique key.
	 * Each file whose storage URI was already seen is set to the storage from the map.
	 * Returns only the unique storage entries.
	 */
	@VisibleForTesting
	protected Collection<StorageModel> ensureUniqueFileStorages(List<FileModel> fileModels) {
		// Null or empty input returns an empty list.
		if(CollectionUtils.isEmpty(fileModels)) {
			return Collections.emptyList();
		}

		// The first storage seen for each URI wins. For example, files with storages s1 (uri X),
		// s2 (uri X) and s3 (uri Y) leave file 2 pointing at s1 and return s1 and s3. Files with
		// no storage are ignored.
		Map<URI, StorageModel> fileStorages = new HashMap<>();
		for(FileModel fileModel : fileModels) {
			StorageModel storage = fileModel.getStorage();
			if(storage != null) {
				URI key = storage.getStorageUri();
				StorageModel storageModel = fileStorages.get(key);

				if(storageModel != null) {
					// Reuse the storage object already collected for this storage URI
					fileModel.setStorage(storageModel);
				} else {
					fileStorages.put(key, fileModel.getStorage());
				}
			}
		}

		return fileStorages.values();
	}

	private LibraryItemVersionModel updateVersionAndItem(LibraryItemVersionModel versionModel) {
		// Finds the owning item through the version's library item id, then saves both.
		LibraryItemModel libraryItemModel = itemRepo.findOne(versionModel.getLibraryItemId());
		assert libraryItemModel != null;

		return updateVersionAndItem(versionModel, libraryItemModel);
	}
	
	/**
	 * Refreshes the item's last modified date, then saves the version model and the item model.
	 */
	private LibraryItemVersionModel updateVersionAndItem(LibraryItemVersionModel versionModel,	LibraryItemModel libraryItemModel) {
		libraryItemModel.refreshLastModifiedDate();
		// Returns the repository's saved instance, which callers should use instead of the
		// argument.
		LibraryItemVersionModel updateVersion = versionRepo.save(versionModel);
		itemRepo.save(libraryItemModel);
		return updateVersion;
	}

	@Override
	public List<URI> findBySpec(ItemTypes.FindSpec spec) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<URI> criteria = builder.createQuery(URI.class);
		Root<LibraryItemVersionFileViewModel> root = criteria.from(LibraryItemVersionFileViewModel.class);

		// Each non-null field of the spec adds one predicate and all are combined with AND, so an
		// empty spec returns every id in the view.
		List<Predicate> predicates = new ArrayList<Predicate>();
		if (spec.getLibraryId() != null) {
			predicates.add(builder.equal(root.get("libraryId"), URI.create(spec.getLibraryId())));
		}
		if (spec.getSourceId() != null) {
			predicates.add(builder.equal(root.get("sourceId"), URI.create(spec.getSourceId())));
		}
		// Name and type match exactly but without regard to case, by lower-casing both sides.
		if (spec.getName() != null) {
			Expression<String> name = root.get("name").as(String.class);
			predicates.add(builder.equal(builder.lower(name), spec.getName().toLowerCase()));
		}
		if (spec.getType() != null) {
			Expression<String> type = root.get("type").as(String.class);
			predicates.add(builder.equal(builder.lower(type), spec.getType().toLowerCase()));
		}

		if (spec.getCached() != null) {
			if (spec.getCached()) {
				// We need to find all library item versions for which num of files not cached = 0 and 
				// number of files cached > 0 (excludes empty items)
				Expression<Integer> numFilesNotCached = root.get("numFilesNotCached").as(Integer.class);
				Expression<Integer> numFilesCached = root.get("numFilesCached").as(Integer.class);
				predicates.add(builder.equal(numFilesNotCached, 0));
				predicates.add(builder.greaterThan(numFilesCached, 0));
			} else {
				Expression<Integer> numFilesNotCached = root.get("numFilesNotCached").as(Integer.class);
				Predicate predicate = builder.or(builder.isNull(numFilesNotCached), builder.greaterThan(numFilesNotCached, 0));
				predicates.add(predicate); 
			}
		}
		// Returns the id column of the view.
		criteria.select(root.get("id").as(URI.class));
		criteria.where(predicates.toArray(new Predicate[predicates.size()]));

		return em.createQuery(criteria).getResultList();
	}

	/**
	 * Reset the onDisk and size properties for the specified files.
	 * Afterwards update the size of the {@link LibraryItemVersionModel}
	 * accordingly.
	 */
	@Override
	@Transactional
	public void resetItemOnDiskAndSize(URI itemId, List<FileModel> deletedFiles) {
		RuntimeException operationException = null;
		// Each file is zeroed and saved on its own. A failure whose cause is an optimistic lock
		// conflict is only logged; any other failure is gathered into one RuntimeException, so the
		// remaining files are still processed.
		for(FileModel fileModel : deletedFiles) {
			fileModel.setSize(0L);
			fileModel.setOnDisk(false);

			try {
				fileRepo.save(fileModel);
			} catch (Exception e) {
				if (e.getCause() instanceof javax.persistence.OptimisticLockException) {
					logger.error("Optimistic lock exception while updating file {}:{}.", fileModel.getName(), fileModel.getId());
				} else {
					logger.error("Failed to update file {}:{}.", fileModel.getName(), fileModel.getId());

					// The first such failure's cause becomes the exception's cause, and each
					// failure's cause is added as suppressed.
					if(operationException == null) {
						operationException = new RuntimeException();
						operationException.initCause(e.getCause());
					}
					operationException.addSuppressed(e.getCause());
				}
			}
		}

		// The newest version's size is recomputed from its files, leaving out those in
		// deletedFiles as matched by List.contains. For example, files of 10 and 20 with the 20
		// deleted give 10.
		LibraryItemData latestData = getLatestData(itemId, true);
		List<FileModel> fileModels = latestData.getFileModels();

		long itemSize = 0;
		for(FileModel fileModel : fileModels) {
			if(! deletedFiles.contains(fileModel)) {
				itemSize += fileModel.getSize();
			}
		}

		try {
			updateLibraryItemSize(latestData, itemSize);
		} catch (Exception e) {
			if (e.getCause() instanceof javax.persistence.OptimisticLockException) {
				logger.error("Optimistic lock exception while updating size for item {}.", itemId);
			} else {
				logger.error("Failed to update size for item {}.", itemId);

				if(operationException == null) {
					operationException = new RuntimeException(e);
				}
				operationException.addSuppressed(e);
			}
		}

		// Failures are thrown only after every file and the size update have been attempted.
		if(operationException != null) {
			throw operationException;
		}
	}

	private void updateLibraryItemSize(LibraryItemData itemData, Long size) {
		// Saves only the version; unlike updateVersionAndItem, the item's last modified date is
		// not refreshed.
		LibraryItemVersionModel latestVersion = itemData.getVersionModel();
		latestVersion.setSize(size);
		versionRepo.save(latestVersion);
	}
}
