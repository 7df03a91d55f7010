// Stand-in for the absent com.vmware.content.library type SubscriptionsTypes: only the members this project calls.
package com.vmware.content.library;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** Types of the subscriptions service. */
public class SubscriptionsTypes {
   /** Input of creating a subscription. */
   public static class CreateSpec implements Structure {
      private CreateSpecSubscribedLibrary subscribedLibrary;

      public CreateSpecSubscribedLibrary getSubscribedLibrary() {
         return subscribedLibrary;
      }

      public void setSubscribedLibrary(CreateSpecSubscribedLibrary subscribedLibrary) {
         this.subscribedLibrary = subscribedLibrary;
      }
   }

   /** A subscribed library to create for a subscription. */
   public static class CreateSpecNewSubscribedLibrary implements Structure {
      private String name;
      private String description;
      private List<StorageBacking> storageBackings;
      private Boolean automaticSyncEnabled;
      private Boolean onDemand;

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public List<StorageBacking> getStorageBackings() {
         return storageBackings;
      }

      public void setStorageBackings(List<StorageBacking> storageBackings) {
         this.storageBackings = storageBackings;
      }

      public Boolean getAutomaticSyncEnabled() {
         return automaticSyncEnabled;
      }

      public void setAutomaticSyncEnabled(Boolean automaticSyncEnabled) {
         this.automaticSyncEnabled = automaticSyncEnabled;
      }

      public Boolean getOnDemand() {
         return onDemand;
      }

      public void setOnDemand(Boolean onDemand) {
         this.onDemand = onDemand;
      }
   }

   /** Placement of a new subscription. */
   public static class CreateSpecPlacement implements Structure {
      private String folder;
      private String cluster;
      private String resourcePool;
      private String host;
      private String network;

      public String getFolder() {
         return folder;
      }

      public void setFolder(String folder) {
         this.folder = folder;
      }

      public String getCluster() {
         return cluster;
      }

      public void setCluster(String cluster) {
         this.cluster = cluster;
      }

      public String getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(String resourcePool) {
         this.resourcePool = resourcePool;
      }

      public String getHost() {
         return host;
      }

      public void setHost(String host) {
         this.host = host;
      }

      public String getNetwork() {
         return network;
      }

      public void setNetwork(String network) {
         this.network = network;
      }
   }

   /** The subscribed library of a new subscription. */
   public static class CreateSpecSubscribedLibrary implements Structure {
      /** Whether to create a library or use one. */
      public static final class Target extends ApiEnumeration<Target> {
         public static final Target CREATE_NEW = new Target("CREATE_NEW");
         public static final Target USE_EXISTING = new Target("USE_EXISTING");

         private Target(String name) {
            super(name);
         }

         /** The constant of this name, or a new value for an unknown name. */
         @JsonCreator
         public static Target valueOf(String name) {
            for (Target known : new Target[] {CREATE_NEW, USE_EXISTING}) {
               if (known.name().equals(name)) {
                  return known;
               }
            }
            return new Target(name);
         }
      }

      private Target target;
      private CreateSpecNewSubscribedLibrary newSubscribedLibrary;
      private String subscribedLibrary;
      private Location location;
      private CreateSpecVcenter vcenter;
      private CreateSpecPlacement placement;

      public Target getTarget() {
         return target;
      }

      public void setTarget(Target target) {
         this.target = target;
      }

      public CreateSpecNewSubscribedLibrary getNewSubscribedLibrary() {
         return newSubscribedLibrary;
      }

      public void setNewSubscribedLibrary(CreateSpecNewSubscribedLibrary newSubscribedLibrary) {
         this.newSubscribedLibrary = newSubscribedLibrary;
      }

      public String getSubscribedLibrary() {
         return subscribedLibrary;
      }

      public void setSubscribedLibrary(String subscribedLibrary) {
         this.subscribedLibrary = subscribedLibrary;
      }

      public Location getLocation() {
         return location;
      }

      public void setLocation(Location location) {
         this.location = location;
      }

      public CreateSpecVcenter getVcenter() {
         return vcenter;
      }

      public void setVcenter(CreateSpecVcenter vcenter) {
         this.vcenter = vcenter;
      }

      public CreateSpecPlacement getPlacement() {
         return placement;
      }

      public void setPlacement(CreateSpecPlacement placement) {
         this.placement = placement;
      }
   }

   /** The remote server of a new subscription. */
   public static class CreateSpecVcenter implements Structure {
      private String hostname;
      private Long httpsPort;

      public String getHostname() {
         return hostname;
      }

      public void setHostname(String hostname) {
         this.hostname = hostname;
      }

      public Long getHttpsPort() {
         return httpsPort;
      }

      public void setHttpsPort(Long httpsPort) {
         this.httpsPort = httpsPort;
      }
   }

   /** A subscription. */
   public static class Info implements Structure {
      private String subscribedLibrary;
      private String subscribedLibraryName;
      private Location subscribedLibraryLocation;
      private VcenterInfo subscribedLibraryVcenter;
      private PlacementInfo subscribedLibraryPlacement;

      public String getSubscribedLibrary() {
         return subscribedLibrary;
      }

      public void setSubscribedLibrary(String subscribedLibrary) {
         this.subscribedLibrary = subscribedLibrary;
      }

      public String getSubscribedLibraryName() {
         return subscribedLibraryName;
      }

      public void setSubscribedLibraryName(String subscribedLibraryName) {
         this.subscribedLibraryName = subscribedLibraryName;
      }

      public Location getSubscribedLibraryLocation() {
         return subscribedLibraryLocation;
      }

      public void setSubscribedLibraryLocation(Location subscribedLibraryLocation) {
         this.subscribedLibraryLocation = subscribedLibraryLocation;
      }

      public VcenterInfo getSubscribedLibraryVcenter() {
         return subscribedLibraryVcenter;
      }

      public void setSubscribedLibraryVcenter(VcenterInfo subscribedLibraryVcenter) {
         this.subscribedLibraryVcenter = subscribedLibraryVcenter;
      }

      public PlacementInfo getSubscribedLibraryPlacement() {
         return subscribedLibraryPlacement;
      }

      public void setSubscribedLibraryPlacement(PlacementInfo subscribedLibraryPlacement) {
         this.subscribedLibraryPlacement = subscribedLibraryPlacement;
      }
   }

   /** Where the subscribed library lives. */
   public static final class Location extends ApiEnumeration<Location> {
      public static final Location LOCAL = new Location("LOCAL");
      public static final Location REMOTE = new Location("REMOTE");

      private Location(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static Location valueOf(String name) {
         for (Location known : new Location[] {LOCAL, REMOTE}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new Location(name);
      }
   }

   /** Placement of a subscription. */
   public static class PlacementInfo implements Structure {
      private String folder;
      private String cluster;
      private String resourcePool;
      private String host;
      private String network;

      public String getFolder() {
         return folder;
      }

      public void setFolder(String folder) {
         this.folder = folder;
      }

      public String getCluster() {
         return cluster;
      }

      public void setCluster(String cluster) {
         this.cluster = cluster;
      }

      public String getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(String resourcePool) {
         this.resourcePool = resourcePool;
      }

      public String getHost() {
         return host;
      }

      public void setHost(String host) {
         this.host = host;
      }

      public String getNetwork() {
         return network;
      }

      public void setNetwork(String network) {
         this.network = network;
      }
   }

   /** A subscription in a list. */
   public static class Summary implements Structure {
      private String subscription;
      private String subscribedLibrary;
      private String subscribedLibraryName;
      private String subscribedLibraryVcenterHostname;

      public String getSubscription() {
         return subscription;
      }

      public void setSubscription(String subscription) {
         this.subscription = subscription;
      }

      public String getSubscribedLibrary() {
         return subscribedLibrary;
      }

      public void setSubscribedLibrary(String subscribedLibrary) {
         this.subscribedLibrary = subscribedLibrary;
      }

      public String getSubscribedLibraryName() {
         return subscribedLibraryName;
      }

      public void setSubscribedLibraryName(String subscribedLibraryName) {
         this.subscribedLibraryName = subscribedLibraryName;
      }

      public String getSubscribedLibraryVcenterHostname() {
         return subscribedLibraryVcenterHostname;
      }

      public void setSubscribedLibraryVcenterHostname(String subscribedLibraryVcenterHostname) {
         this.subscribedLibraryVcenterHostname = subscribedLibraryVcenterHostname;
      }
   }

   /** Input of updating a subscription. */
   public static class UpdateSpec implements Structure {
      private UpdateSpecVcenter subscribedLibraryVcenter;
      private UpdateSpecPlacement subscribedLibraryPlacement;

      public UpdateSpecVcenter getSubscribedLibraryVcenter() {
         return subscribedLibraryVcenter;
      }

      public void setSubscribedLibraryVcenter(UpdateSpecVcenter subscribedLibraryVcenter) {
         this.subscribedLibraryVcenter = subscribedLibraryVcenter;
      }

      public UpdateSpecPlacement getSubscribedLibraryPlacement() {
         return subscribedLibraryPlacement;
      }

      public void setSubscribedLibraryPlacement(UpdateSpecPlacement subscribedLibraryPlacement) {
         this.subscribedLibraryPlacement = subscribedLibraryPlacement;
      }
   }

   /** New placement of a subscription. */
   public static class UpdateSpecPlacement implements Structure {
      private String folder;
      private String cluster;
      private String resourcePool;
      private String host;
      private String network;

      public String getFolder() {
         return folder;
      }

      public void setFolder(String folder) {
         this.folder = folder;
      }

      public String getCluster() {
         return cluster;
      }

      public void setCluster(String cluster) {
         this.cluster = cluster;
      }

      public String getResourcePool() {
         return resourcePool;
      }

      public void setResourcePool(String resourcePool) {
         this.resourcePool = resourcePool;
      }

      public String getHost() {
         return host;
      }

      public void setHost(String host) {
         this.host = host;
      }

      public String getNetwork() {
         return network;
      }

      public void setNetwork(String network) {
         this.network = network;
      }
   }

   /** New remote server of a subscription. */
   public static class UpdateSpecVcenter implements Structure {
      private String hostname;
      private Long httpsPort;

      public String getHostname() {
         return hostname;
      }

      public void setHostname(String hostname) {
         this.hostname = hostname;
      }

      public Long getHttpsPort() {
         return httpsPort;
      }

      public void setHttpsPort(Long httpsPort) {
         this.httpsPort = httpsPort;
      }
   }

   /** The remote server of a subscription. */
   public static class VcenterInfo implements Structure {
      private String hostname;
      private Long httpsPort;
      private String serverGuid;

      public String getHostname() {
         return hostname;
      }

      public void setHostname(String hostname) {
         this.hostname = hostname;
      }

      public Long getHttpsPort() {
         return httpsPort;
      }

      public void setHttpsPort(Long httpsPort) {
         this.httpsPort = httpsPort;
      }

      public String getServerGuid() {
         return serverGuid;
      }

      public void setServerGuid(String serverGuid) {
         this.serverGuid = serverGuid;
      }
   }
}
