/*
 * Looks up subscription entities and returns them in a new map keyed by entity id. It loads either
 * every subscription published from the given library or only the subscriptions with the listed
 * ids, using the injected Spring Data repository.
 */
package com.vmware.cl.repositories.impl;

import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.cl.repositories.SubscriptionRepositoryUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionRepositoryUtilImpl implements SubscriptionRepositoryUtil {

   @Autowired
   private SubscriptionRepository subscriptionRepo;


   @Override
   public Map<URI, SubscriptionEntity> getSubscriptions(URI libraryId, List<URI> subscriptionIds) {
      Iterable<SubscriptionEntity> subscriptions;
      // A null or empty id list switches to the library filter, so an empty list returns every
      // subscription of the library rather than none; when ids are given, libraryId is not used.
      if (CollectionUtils.isEmpty(subscriptionIds)) {
         subscriptions = subscriptionRepo.findAllByPublishedLibraryId(libraryId);
      } else {
         subscriptions = subscriptionRepo.findAll(subscriptionIds);
      }
      Map<URI, SubscriptionEntity> map = new HashMap<URI, SubscriptionEntity>();
      // A HashMap keeps no query order, and a repeated id would keep only the last entity seen.
      for(SubscriptionEntity entity : subscriptions) {
         map.put(entity.getId(), entity);
      }
      return map;
   }
}
