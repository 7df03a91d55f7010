/*
 * Runs a one-time background scan of stored subscriptions, started by init after construction,
 * that feeds the cloud lookup cache. The scan skips subscriptions without a subscriber hostname
 * and those whose subscriber server GUID the lookup manager reports as a linked VC; for every
 * other one it caches the GUID, hostname and HTTPS port.
 */
package com.vmware.cl.subscriptions;

import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.repositories.SubscriptionRepository;
import com.vmware.vcde.common.services.lookup.CloudLookupManager;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcde.concurrent.BackgroundExecutorService;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * When the Cloud Content Library Service is started, if there are any additional hostname details stored in the database associated with
 * subscribed libraries then cache the details.
 */
@Service
public class SubscriptionsLookupInitializer {
   private static final Logger logger = LoggerFactory.getLogger(SubscriptionsLookupInitializer.class);

   /**
    * Delay in seconds between bean initialization and the scan.
    */
   private static final int INIT_DELAY_SEC = 30;

   private SubscriptionRepository subscriptionRepository;

   private LookupManager lookupManager;
   private CloudLookupManager cloudLookupManager;
   private BackgroundExecutorService backgroundExecutor;

   @Autowired
   public SubscriptionsLookupInitializer(SubscriptionRepository subscriptionRepository, LookupManager lookupManager,
         CloudLookupManager cloudLookupManager,
         @Qualifier("backgroundExecutorService") BackgroundExecutorService backgroundExecutor) {
      this.subscriptionRepository = subscriptionRepository;
      this.lookupManager = lookupManager;
      this.cloudLookupManager = cloudLookupManager;
      this.backgroundExecutor = backgroundExecutor;
   }

   /**
    * Schedule a delayed job that caches the subscriber cloud VC details.
    */
   @PostConstruct
   public void init() {
      // Only schedules the work, so init returns at once; the scan runs once on the background
      // executor 30 seconds later, not repeatedly.
      backgroundExecutor.schedule(() -> initializeCloudVcLookup(), INIT_DELAY_SEC, TimeUnit.SECONDS);
   }

   private void initializeCloudVcLookup() {
      for (SubscriptionEntity entity : subscriptionRepository.findAll()) {
         // Null or empty hostnames are skipped since there is nothing to cache.
         if (StringUtils.isEmpty(entity.getSubscriberVcenterHostname())) {
            continue;
         }

         String subscriberServerGuid = entity.getSubscriberServerGuid().toString();
         // Linked VCs are left out; only subscribers not reported as linked reach the cloud cache.
         if (lookupManager.isLinkedVc(subscriberServerGuid)) {
            continue;
         }

         logger.debug("Caching details for subscriber cloud VC {} with server guid {}",
               entity.getSubscriberVcenterHostname(), subscriberServerGuid);
         // Cached under the GUID string, with the hostname and port read from the same entity.
         cloudLookupManager.cacheCloudVcInfo(subscriberServerGuid, entity.getSubscriberVcenterHostname(),
               entity.getSubscriberVcenterHttpsPort());
      }
   }
}
