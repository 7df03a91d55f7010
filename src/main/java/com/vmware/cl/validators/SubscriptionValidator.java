/*
 * Guards subscription operations on a published library by looking up subscription records through
 * the repository and comparing fields of the entities and models it is given. When a rule fails,
 * it throws a vAPI error built from a message key. The lookups cover whether a subscription
 * exists, whether a published and subscribed library pair is already taken, and whether another
 * subscription uses the same folder on the same subscriber vCenter host. Each method either
 * returns normally or throws, so callers run these checks before acting and treat a return as a
 * pass.
 */
package com.vmware.cl.validators;

import com.vmware.cl.impl.MessageKeys;
import com.vmware.cl.model.LibraryEntity;
import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.vapi.std.errors.AlreadyExists;
import com.vmware.vapi.std.errors.InvalidArgument;
import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.vapi.VapiErrorBuilder;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionValidator {
    private static final Logger logger = LoggerFactory.getLogger(SubscriptionValidator.class);

    @Autowired
    private GeneralValidator generalValidator;

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    /**
     * Turns the string id into a URI through the general validator, passing the not-found key,
     * then loads the entity. A null result becomes NotFound naming the subscription id, so a
     * caller that gets a return always holds a non-null entity. The library id is used only in the
     * log line.
     */
    public SubscriptionEntity checkSubscriptionExists(String libraryId, String subscriptionId) {
        URI subscriptionURI = generalValidator.checkId(subscriptionId, MessageKeys.subscription_not_found);

        SubscriptionEntity subscriptionEntity = subscriptionRepository.findOne(subscriptionURI);
        if (subscriptionEntity == null) {
            logger.error("Unable to find subscription {} for published library {}.", subscriptionId, libraryId);
            throw VapiErrorBuilder.build(NotFound.class, MessageKeys.subscription_not_found, subscriptionId);
        }

        return subscriptionEntity;
    }

    /*
     * Check if the subscription is already present
     * */
    public void checkSubscriptionAlreadyExists(
            URI subscribedLibraryId,
            String subscribedLibraryName,
            URI publishedLibraryId,
            String publishedLibraryName) {

        // The repository returns the id of an existing subscription for this published and
        // subscribed pair, or null when there is none. Any non-null id means the pair is taken,
        // and AlreadyExists reports both library names and ids.
        URI subscriptionId = subscriptionRepository.findByPublishedLibraryIdAndSubscribedLibraryId(publishedLibraryId, subscribedLibraryId);
        if (subscriptionId != null) {
            throw VapiErrorBuilder.build(AlreadyExists.class,
                    MessageKeys.subscription_already_exists,
                    publishedLibraryName,
                    publishedLibraryId,
                    subscribedLibraryName,
                    subscribedLibraryId);
        }
    }

    /*
     * Check if the 'subscription' is associated with the published 'library'
     * */
    public void checkSubscriptionAssociatedWithLibrary(SubscriptionEntity subscriptionEntity, LibraryEntity libraryEntity) {
        // Compares the subscription's stored published-library id with the library's own id using
        // equals. A mismatch means the subscription belongs to another published library, which is
        // reported as InvalidArgument carrying both ids as strings.
        if (!subscriptionEntity.getPublishedLibraryId().equals(libraryEntity.getId())) {
            logger.error("Subscription {} associated with a different published library {}",
                    subscriptionEntity.getId(),
                    subscriptionEntity.getPublishedLibraryId());

            throw VapiErrorBuilder.build(InvalidArgument.class,
                    MessageKeys.subscription_invalid,
                    subscriptionEntity.getId().toString(),
                    libraryEntity.getId().toString());
        }
    }

    public void validateSubscribedLibraryStorageBacking(StorageBacking storageBacking) {
        // Only a DATASTORE backing passes and any other type is unsupported. The constant is the
        // receiver of equals, so a null type fails the check instead of throwing a
        // NullPointerException.
        if (!StorageBacking.Type.DATASTORE.equals(storageBacking.getType())) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.unsupported_storage_backing_type);
        }
    }

    public void validateSubscriptionUrl(LibraryEntity publishedLibrary, LibraryModel subscribedLibrary) {
        // The subscribed library's subscription URL must equal the published library's publish URL
        // by equals. On a mismatch, the error names both libraries with their ids.
        if (!subscribedLibrary.getSubscriptionInfo().getSubscriptionUrl().equals(publishedLibrary.getPublishUrl())) {
            throw VapiErrorBuilder.build(InvalidArgument.class, MessageKeys.invalid_subscription_for_subscribed_library, subscribedLibrary.getName(),
                    subscribedLibrary.getId(), publishedLibrary.getName(), publishedLibrary.getId());
        }
    }


    /**
     * Checks if any subscription is already present for the given
     * 'hostname' and 'folder-id'.
     */
    public void checkIfMultipleSubscriptionsWithSameFolder(URI publishedLibraryId,
                                                           String folderId,
                                                           String hostName) {
        List<SubscriptionEntity> subscriptionEntities =
                subscriptionRepository.findAllByPublishedLibraryId(publishedLibraryId);

        // Scans every subscription of the published library and throws on the first one whose
        // folder id equals the requested one and whose subscriber host matches. A single match is
        // enough to reject the placement.
        for (SubscriptionEntity subscriptionEntity : subscriptionEntities) {
            if (subscriptionEntity.getFolderId().equals(folderId) && isVcenterSame(subscriptionEntity.getSubscriberVcenterHostname(), hostName)) {

                logger.error("Subscription {} exists for published library {} with the same folder {} on VC {}.",
                        subscriptionEntity.getId(), publishedLibraryId, folderId, hostName);

                throw VapiErrorBuilder.build(
                        InvalidArgument.class,
                        MessageKeys.subscription_placement_spec_folder_invalid, folderId, publishedLibraryId);
            }
        }
    }

    private boolean isVcenterSame(String subscriptionEntityVcenterHostname, String hostName) {
        // Hostnames are compared without regard to case, so "VC01" and "vc01" count as the same
        // vCenter. Two null hostnames also count as the same, while a stored null against a given
        // name, or a stored name against a null, does not.
        return subscriptionEntityVcenterHostname == null ? hostName == null : subscriptionEntityVcenterHostname.equalsIgnoreCase(hostName);
    }
}
