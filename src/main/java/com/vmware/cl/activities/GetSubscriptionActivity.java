/*
 * Returns the details of one subscription of a published library. phaseBegin checks through the
 * validator that the subscription exists for that library and keeps the returned entity.
 * getSubscriptionInfo then copies the subscribed library's name and id, its location, the
 * subscriber server details and the placement ids into a SubscriptionsTypes.Info and finishes with
 * it.
 */
package com.vmware.cl.activities;

import com.vmware.cl.model.SubscriptionEntity;
import com.vmware.cl.utils.ClsIdUtils;
import com.vmware.cl.validators.SubscriptionValidator;
import com.vmware.content.library.SubscriptionsTypes;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class GetSubscriptionActivity extends SimpleActivity<SubscriptionsTypes.Info> {
   private static final     Logger                                      logger
      = LoggerFactory.getLogger(GetSubscriptionActivity.class);
   private                  SubscriptionEntity                          subscriptionEntity;

   private                  URI                                         libraryId;
   private                  URI                                         subscriptionId;

   @Autowired
   private                  LookupManager                               lookupManager;
   @Autowired
   private                  SubscriptionValidator                       subscriptionValidator;

   public GetSubscriptionActivity() {

   }

   public GetSubscriptionActivity(String libraryId,
                                  String subscriptionId) {
      // Both ids must be valid URIs; URI.create throws IllegalArgumentException otherwise.
      super(ClsIdUtils.generateActivityHandle().toString(), subscriptionId);
      this.libraryId = URI.create(libraryId);
      this.subscriptionId = URI.create(subscriptionId);
   }

   public Phase phaseBegin() {
      logger.debug("Getting information about subscription {} for published library {}.",
              subscriptionId, libraryId);
      // The entity returned here is the only source getSubscriptionInfo reads from; both ids are
      // passed in string form.
      subscriptionEntity = subscriptionValidator.checkSubscriptionExists(libraryId.toString(),
                                                                         subscriptionId.toString());

      return getSubscriptionInfo();
   }

   private Phase getSubscriptionInfo() {
      SubscriptionsTypes.Info subscriptionInfo = new SubscriptionsTypes.Info();

      subscriptionInfo.setSubscribedLibraryName(subscriptionEntity.getSubscribedLibraryName());
      subscriptionInfo.setSubscribedLibrary(
                          subscriptionEntity.getSubscribedLibraryId().toString());

      String hostname = subscriptionEntity.getSubscriberVcenterHostname();

      // A null or empty hostname marks the subscribed library as LOCAL and sets no vcenter info;
      // any other value marks it REMOTE.
      if (StringUtils.isEmpty(hostname)) {
         subscriptionInfo.setSubscribedLibraryLocation(SubscriptionsTypes.Location.LOCAL);
      } else {
         Long httpsPort = subscriptionEntity.getSubscriberVcenterHttpsPort();
         String serverGuid = subscriptionEntity.getSubscriberServerGuid().toString();

         subscriptionInfo.setSubscribedLibraryLocation(SubscriptionsTypes.Location.REMOTE);

         SubscriptionsTypes.VcenterInfo vcenterInfo = new SubscriptionsTypes.VcenterInfo();
         vcenterInfo.setHostname(hostname);
         vcenterInfo.setServerGuid(serverGuid);
         // The port is optional; a null port leaves it unset on the vcenter info.
         if (httpsPort != null) {
            vcenterInfo.setHttpsPort(httpsPort);
         }
         subscriptionInfo.setSubscribedLibraryVcenter(vcenterInfo);
      }

      // Placement ids are copied as stored, whichever location was chosen.
      SubscriptionsTypes.PlacementInfo placementInfo = new SubscriptionsTypes.PlacementInfo();
      placementInfo.setHost(subscriptionEntity.getHostId());
      placementInfo.setCluster(subscriptionEntity.getClusterId());
      placementInfo.setResourcePool(subscriptionEntity.getResourcePoolId());
      placementInfo.setFolder(subscriptionEntity.getFolderId());
      placementInfo.setNetwork(subscriptionEntity.getNetworkId());

      subscriptionInfo.setSubscribedLibraryPlacement(placementInfo);

      return finish(subscriptionInfo);
   }
}
