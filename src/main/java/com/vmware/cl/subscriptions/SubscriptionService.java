/*
 * Deletes a subscription by URI, or lists a published library's subscription summaries.
 */
package com.vmware.cl.subscriptions;

import com.vmware.content.library.SubscriptionsTypes;

import java.net.URI;
import java.util.List;

public interface SubscriptionService {

    void delete(URI subscription);

    List<SubscriptionsTypes.Summary> list(URI publishedLibraryId);

}
