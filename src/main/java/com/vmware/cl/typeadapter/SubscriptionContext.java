package com.vmware.cl.typeadapter;

import com.vmware.content.LibraryModel;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.content.library.SubscriptionsTypes;

import java.io.Serializable;

/**
 * {@link SubscriptionContext} encapsulates subscription specific information to
 * be passed to {@link TypeAdapter} operations for the consumption of
 * subscribed items.
 */
public class SubscriptionContext implements Serializable {

   /** Default serial version id. */
   private static final long serialVersionUID = 1L;

   /**
    * Every field is final and set only in the constructor. Objects reached through them, such as
    * subscriptionInfo, may still change.
    */
   private final String subscriptionId;
   private final String subscribedLibraryId;
   private final String datastoreId;
   private final SubscriptionInfo subscriptionInfo;
   private final SubscriptionsTypes.PlacementInfo placementInfo;
   private final String serverGuid;

   /**
    * Constructs a new {@link SubscriptionContext} to hold subscription related
    * context information.
    *
    * @param subscribedLibrary A {@link LibraryModel} that describes the subscribed library.
    * @param placementInfo A {@link SubscriptionsTypes.PlacementInfo} that contains placement (folderId,
    *           computeResourceId) for subscribed item.
    * @param serverGuid The server guid.
    */
   public SubscriptionContext(
      LibraryModel subscribedLibrary,
      SubscriptionsTypes.PlacementInfo placementInfo,
      String serverGuid) {
      // A null subscribedLibrary, subscription info or source info throws NullPointerException
      // here.
      subscribedLibraryId = subscribedLibrary.getId();
      subscriptionInfo = subscribedLibrary.getSubscriptionInfo();
      subscriptionId = subscriptionInfo.getSourceInfo().getSubscription();
      this.placementInfo = placementInfo;
      this.serverGuid = serverGuid;

      // The subscribed library should have a single storage backing of type DATASTORE.
      assert subscribedLibrary.getStorageBackings().size() == 1;
      assert subscribedLibrary.getStorageBackings().get(0).getType() == StorageBacking.Type.DATASTORE;
      // The asserts only run when assertions are enabled. Without them, an empty backing list
      // throws IndexOutOfBoundsException, and extra backings are ignored in favor of the first.
      datastoreId = subscribedLibrary.getStorageBackings().get(0).getDatastoreId();
   }

   public String getSubscriptionId() {
      return subscriptionId;
   }

   public String getSubscribedLibraryId() {
      return subscribedLibraryId;
   }

   public String getDatastoreId() {
      return datastoreId;
   }

   public SubscriptionInfo getSubscriptionInfo() {
      return subscriptionInfo;
   }

   /**
    * Returns the placementInfo
    *
    * @return PlacementInfo The placementInfo
    */
   public SubscriptionsTypes.PlacementInfo getPlacementInfo() {
      return placementInfo;
   }

   /**
    * Returns the serverGuid
    *
    * @return String The serverGuid
    */
   public String getServerGuid() {
      return serverGuid;
   }
}
