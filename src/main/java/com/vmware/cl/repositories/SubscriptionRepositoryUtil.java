/*
 * Contract for looking up, within one published library, the subscriptions named by a list of ids,
 * returned as a map keyed by URI.
 */
package com.vmware.cl.repositories;

import com.vmware.cl.model.SubscriptionEntity;

import java.net.URI;
import java.util.List;
import java.util.Map;

public interface SubscriptionRepositoryUtil {
	public Map<URI, SubscriptionEntity> getSubscriptions(URI publishedLibId,
			List<URI> subscriptionIds);
}
