/*
 * Persists dirty markers for DirtyMarkerDao, using ClDirtyMarkerRepository for saves, deletes and
 * paged lookups and EntityManager criteria queries for generation lookups, where a marker's id is
 * its generation number. A placeholder marker with provider id NO_PROVIDER_ID is inserted at
 * startup and again whenever a purge leaves the table empty, and getDirtyMarkers filters it out.
 * Markers whose permission is not yet assigned are handed out by getDirtyMarkersNeedPermission and
 * are never touched by the age-based purge.
 */
package com.vmware.cl.repositories.impl;

import com.vmware.cl.model.ClDirtyMarkerModel;
import com.vmware.cl.repositories.ClDirtyMarkerRepository;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerDao;
import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Tuple;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

public class ClDirtyMarkerRepositoryImpl implements DirtyMarkerDao {
	private static final Logger log = LoggerFactory.getLogger(ClDirtyMarkerRepositoryImpl.class);
	/**
	 * Page size for the purge loop; a full batch of this size means more matching rows may remain.
	 */
	private static final int DELETION_BATCH_SIZE = 1000;
	/**
	 * Provider id of the placeholder row; getDirtyMarkers excludes it, but the min/max generation
	 * queries still count it.
	 */
	private static final String NO_PROVIDER_ID = "noop-providerId";

	/**
	 * Used for the criteria queries; plain CRUD goes through markerRepo.
	 */
	@PersistenceContext
	private EntityManager em;
	
	@Autowired
	ClDirtyMarkerRepository markerRepo;
	
	/**
	 * Runs once after injection and adds a placeholder without checking whether rows already
	 * exist; a failure here aborts bean creation.
	 */
	@PostConstruct
	public void init() throws Exception {
		insertDummyMarker();
	}

	@Override
	public void deleteRecordsOlderThanDate(Date deleteDate) {
		log.debug("Deleting dirty markers older than {}", deleteDate);
		int rowCount = 0;
		int batchCount = 0;
		try {
			// Always reads page 0, since the previous batch is gone: with 2500 old markers the
			// batches are 1000, 1000 and 500, and the short batch ends the loop; with exactly 2000
			// a third, empty query ends it.
			do {						
				// Only markers with permission assigned are purged; unassigned ones stay
				// regardless of age.
				List<ClDirtyMarkerModel> batchedDirtyMarkersToDelete = markerRepo
						.findByTimestampLessThanAndPermissionAssigned(
							deleteDate, true, new PageRequest(0, DELETION_BATCH_SIZE));

				batchCount = batchedDirtyMarkersToDelete.size();
				log.debug("Markers to be deleted in current batch: {}, total markers deleted: {}.",
						batchCount, rowCount);
				markerRepo.delete(batchedDirtyMarkersToDelete);
				rowCount += batchCount;																		
				
			} while (batchCount == DELETION_BATCH_SIZE);			
		} finally {			
			log.debug("Deleted {} dirty marker objects.", rowCount);
			// Runs even when a batch fails; the placeholder itself has permission assigned and a
			// timestamp, so it can be purged once older than the cutoff, and this puts a new one
			// back.
			if (isTableEmpty()) {
				log.debug("{} is empty. Insert a dummy record", getModelClass().getSimpleName());
				// Keep the table from ever being empty
				insertDummyMarker();
			}
		}
	}

	@Override
	public List<DirtyMarkerModel> getDirtyMarkers(long generationNumber, int maxResults) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<ClDirtyMarkerModel> criteria = builder.createQuery(ClDirtyMarkerModel.class);
		Root<ClDirtyMarkerModel> root = criteria.from(ClDirtyMarkerModel.class);
		criteria.select(root);
		criteria.where(builder.and(
				builder.gt(root.get("id").as(Long.class), generationNumber),
				builder.notEqual(root.get("providerId").as(String.class), NO_PROVIDER_ID),
				builder.isNotNull(root.get("resourceId").as(String.class))
		));
		// Ascending id order makes the limit keep the lowest generations: after generation 10 with
		// maxResults 2 and ids 11, 12, 13, the result is 11 and 12.
		criteria.orderBy(builder.asc(root.get("id").as(Long.class)));
		TypedQuery<ClDirtyMarkerModel> query = em.createQuery(criteria);
		// Without a limit all matching rows are returned
		if (maxResults > 0) {
			query = query.setMaxResults(maxResults);
		}
		List<ClDirtyMarkerModel> returnList = query.getResultList();
		if (returnList == null || returnList.size() == 0) {
			return Collections.emptyList();
		}
		// Copied because a List<ClDirtyMarkerModel> cannot be returned as a
		// List<DirtyMarkerModel>.
		List<DirtyMarkerModel> results = new ArrayList<DirtyMarkerModel>(returnList.size());
		results.addAll(returnList);
		return results;
	}

	@Override
	public Date getLatestTimestamp() {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<Date> criteria = builder.createQuery(Date.class);
		Root<ClDirtyMarkerModel> root = criteria.from(ClDirtyMarkerModel.class);
		criteria.select(builder.greatest(root.get("timestamp").as(Date.class)));
		// The maximum over an empty table is null, so callers can receive null here.
		return em.createQuery(criteria).getSingleResult();
	}

	@Override
	public long getMinGeneration() {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
		Root<ClDirtyMarkerModel> root = criteria.from(ClDirtyMarkerModel.class);
		criteria.select(builder.min(root.get("id").as(Long.class)));
		Long generation = em.createQuery(criteria).getSingleResult();
		// An empty table yields a null minimum, reported as generation 0; the maximum below is
		// handled the same way.
		return generation == null ? 0 : generation;		
	}

	@Override
	public long getMaxGeneration() {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
		Root<ClDirtyMarkerModel> root = criteria.from(ClDirtyMarkerModel.class);
		criteria.select(builder.max(root.get("id").as(Long.class)));
		Long generation = em.createQuery(criteria).getSingleResult();
		return generation == null ? 0 : generation;
	}

	@Override
	public boolean isGenerationValid(long generation) {
		CriteriaBuilder builder = em.getCriteriaBuilder();
		CriteriaQuery<Tuple> criteria = builder.createTupleQuery();
		Root<ClDirtyMarkerModel> root = criteria.from(ClDirtyMarkerModel.class);
		criteria.multiselect(builder.min(root.get("id").as(Long.class)), builder.max(root.get("id").as(Long.class)));
		TypedQuery<Tuple> typedQuery = em.createQuery(criteria);
		Tuple tuple = typedQuery.getSingleResult();
		if (tuple != null) {
			Long min = (Long) tuple.get(0);
			Long max = (Long) tuple.get(1);
			// Inclusive check over all rows, placeholder included: with ids 5 to 9, generations 5
			// and 9 pass while 4 and 10 fail, and an empty table gives nulls and false.
			return (min != null) && (generation >= min) && (max != null) && (generation <= max);
		}
		return false;
	}

	@Override
	public void insert(DirtyMarkerModel object) {
		// Accepts only ClDirtyMarkerModel instances; any other DirtyMarkerModel throws
		// ClassCastException.
		markerRepo.save((ClDirtyMarkerModel) object);
	}

	@Override
	public void insert(Collection<DirtyMarkerModel> dirtyMarkers) {
		// Copying into a ClDirtyMarkerModel array throws ArrayStoreException on an element of
		// another type, before anything is saved.
		markerRepo.save(Arrays.asList(dirtyMarkers.toArray(new ClDirtyMarkerModel[0])));
	}
	
	@Override
	public Class<?> getModelClass() {
		return ClDirtyMarkerModel.class;
	}

	private void insertDummyMarker() {
		try {
			// Any reflection or save failure is rethrown as IllegalArgumentException.
			ClDirtyMarkerModel noOpMarker = (ClDirtyMarkerModel)getModelClass().newInstance();
			noOpMarker.setBindingClassName("noop-bindingClassName");
			noOpMarker.setChangeType("create");
			noOpMarker.setProviderId(NO_PROVIDER_ID);
			noOpMarker.setResourceId("noop-resourceId");
			// Keeps the placeholder out of getDirtyMarkersNeedPermission but makes it eligible for
			// the age-based purge.
			noOpMarker.setPermissionAssigned(true);
			noOpMarker.setTimestamp(new Date());
			insert(noOpMarker);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to insert dummy marker", e);
		}
	}

	private boolean isTableEmpty() {
		if (markerRepo.count() == 0) {
			return true;
		}
		return false;
	}
	
	@Override	
	@SuppressWarnings("unchecked")
	public List<DirtyMarkerModel> getDirtyMarkersNeedPermission(int maxResults) {
		// Returns at most maxResults unassigned markers from page 0; PageRequest rejects a size
		// below 1, so unlike getDirtyMarkers there is no unlimited mode.
		List<? extends DirtyMarkerModel> batchedMarkers = markerRepo
				.findByPermissionAssigned(false, new PageRequest(0, maxResults));
		return (List<DirtyMarkerModel>) batchedMarkers;
	}
	
	@Override
	public void update(Collection<DirtyMarkerModel> dirtyMarkers) {
		List<ClDirtyMarkerModel> modelList = new ArrayList<ClDirtyMarkerModel>(dirtyMarkers.size());
		// Every element is cast before saving, so one of another type throws before any update is
		// written.
		for(DirtyMarkerModel model : dirtyMarkers) {
			modelList.add((ClDirtyMarkerModel)model);
		}
		markerRepo.save(modelList);
	}
	
	@Override
	public byte[] getOpaqueData(long generation) {
		// The generation number is the primary key; null is returned when no marker has that id.
		ClDirtyMarkerModel model = markerRepo.findOne(generation);
		if (model != null) {
			return model.getOpaqueData();
		}
		return null;
	}
}
