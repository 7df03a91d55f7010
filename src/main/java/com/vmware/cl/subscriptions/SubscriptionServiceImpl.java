/*
 * Deletes a single subscription or lists the subscriptions of a published library, reading and
 * writing through the subscription repository. Both operations first reject a null id, then check
 * the VMTX_SYNC feature; while it is off they only log a warning, so delete changes nothing and
 * list returns an empty list. Listing maps each stored entity to a summary that carries its ids as
 * strings.
 */
package com.vmware.cl.subscriptions;

import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.vcde.featuremanager.Feature;
import com.vmware.vcde.featuremanager.FeatureManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SubscriptionServiceImpl implements SubscriptionService {

    private static final Logger logger = LoggerFactory.getLogger(SubscriptionServiceImpl.class);

    @Autowired
    FeatureManager featureManager;

    @Autowired
    SubscriptionRepository subscriptionRepo;

    @Override
    public void delete(URI subscriptionId) {
        // A null id fails with NullPointerException before the feature check, so it fails even
        // while the feature is off.
        Objects.requireNonNull(subscriptionId);

        if (!featureManager.isEnabled(Feature.VMTX_SYNC)) {
            logger.warn("Feature CL_VMTX_Sync is not enabled.");
            return;
        }

        SubscriptionEntity entity = subscriptionRepo.findOne(subscriptionId);
        // A missing subscription is only logged, so deleting an unknown or already deleted id
        // returns without error.
        if (entity == null) {
            logger.warn("Subscription {} not found.", subscriptionId);
            return;
        }

        subscriptionRepo.delete(entity);

        // The entity object is still held after deletion, so its ids can be logged here.
        logger.debug("Deleted subscription {} of published library {} for subscribed library {}.",
                entity.getId(), entity.getPublishedLibraryId(), entity.getSubscribedLibraryId());
    }

    @Override
    public List<SubscriptionsTypes.Summary> list(URI publishedLibraryId) {
        Objects.requireNonNull(publishedLibraryId);

        if (!featureManager.isEnabled(Feature.VMTX_SYNC)) {
            logger.warn("Feature CL_VMTX_Sync is not enabled.");
            return Collections.emptyList();
        }

        List<SubscriptionEntity> subscriptionEntities = subscriptionRepo.findAllByPublishedLibraryId(publishedLibraryId);

        // Covers both a null and an empty result from the repository.
        if (CollectionUtils.isEmpty(subscriptionEntities)) {
            return Collections.emptyList();
        }

        return createSubscriptionsSummary(subscriptionEntities);
    }

    /**
     * Output keeps the repository's order, one summary per entity.
     */
    private List<SubscriptionsTypes.Summary> createSubscriptionsSummary(List<SubscriptionEntity> subscriptionEntities) {
        List<SubscriptionsTypes.Summary> subscriptionsSummary = new ArrayList<>();
        for (SubscriptionEntity subscriptionEntity : subscriptionEntities) {
            SubscriptionsTypes.Summary summary = new SubscriptionsTypes.Summary();
            summary.setSubscription(subscriptionEntity.getId().toString());
            summary.setSubscribedLibrary(subscriptionEntity.getSubscribedLibraryId().toString());
            summary.setSubscribedLibraryName(subscriptionEntity.getSubscribedLibraryName());
            String hostname = subscriptionEntity.getSubscriberVcenterHostname();
            // Null and empty hostnames both become null in the summary, e.g. "" is reported as
            // null, not as an empty string.
            if (StringUtils.isEmpty(hostname)) {
                summary.setSubscribedLibraryVcenterHostname(null);
            } else {
                summary.setSubscribedLibraryVcenterHostname(hostname);
            }
            subscriptionsSummary.add(summary);
        }

        return subscriptionsSummary;
    }

}
