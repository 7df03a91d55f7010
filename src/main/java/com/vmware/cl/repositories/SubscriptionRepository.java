/*
 * Repository for subscriptions that link a published library to a subscribed library; its JPQL
 * queries filter on those two library ids and return either whole entities or only subscription
 * ids.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.SubscriptionEntity;

import java.net.URI;
import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;

public interface SubscriptionRepository extends PagingAndSortingRepository<SubscriptionEntity, URI> {
	@Query(value="SELECT subscription FROM SubscriptionEntity subscription WHERE subscription.publishedLibraryId = ?1")
	List<SubscriptionEntity> findAllByPublishedLibraryId(URI libraryId);
	
	@Query(value="SELECT subscription.id FROM SubscriptionEntity subscription WHERE subscription.publishedLibraryId = ?1")
	List<URI> findAllIdsByPublishedLibraryId(URI id);
	
	/**
	 * Returns a single id, so the pair should match at most one subscription; with no match the
	 * result is null, and several matching rows make Spring Data throw.
	 */
	@Query(value="SELECT subscription.id FROM SubscriptionEntity subscription "
			+ "WHERE subscription.publishedLibraryId = ?1 AND subscription.subscribedLibraryId = ?2")
	URI findByPublishedLibraryIdAndSubscribedLibraryId(URI publishedLibId, URI subscribedLibId);
	
	@Query(value="SELECT subscription.id FROM SubscriptionEntity subscription WHERE subscription.subscribedLibraryId = ?1")
	URI findBySubscribedLibraryId(URI libId);
}
