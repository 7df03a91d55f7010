// Stand-in for the absent com.vmware.content type LibraryModel: only the members this project calls.
package com.vmware.content;

import java.util.Calendar;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.vmware.content.library.OptimizationInfo;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/** A content library as the API shows it. */
public class LibraryModel implements Structure {
   /** Kind of a library. */
   public static final class LibraryType extends ApiEnumeration<LibraryType> {
      public static final LibraryType LOCAL = new LibraryType("LOCAL");
      public static final LibraryType SUBSCRIBED = new LibraryType("SUBSCRIBED");

      private LibraryType(String name) {
         super(name);
      }

      /** The constant of this name, or a new value for an unknown name. */
      @JsonCreator
      public static LibraryType valueOf(String name) {
         for (LibraryType known : new LibraryType[] {LOCAL, SUBSCRIBED}) {
            if (known.name().equals(name)) {
               return known;
            }
         }
         return new LibraryType(name);
      }
   }

   /**
    * Equality and hashing are Object identity in this stub, unlike the generated binding, which
    * compares fields. Two models with the same id and name are therefore not equal here, and
    * neither works as a map key by value.
    */
   private String id;
   private String name;
   private String description;
   private LibraryType type;
   private String version;
   private String serverGuid;
   private Calendar creationTime;
   private Calendar lastModifiedTime;
   private Calendar lastSyncTime;
   private List<StorageBacking> storageBackings;
   private PublishInfo publishInfo;
   private SubscriptionInfo subscriptionInfo;
   private OptimizationInfo optimizationInfo;

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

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

   public LibraryType getType() {
      return type;
   }

   public void setType(LibraryType type) {
      this.type = type;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
   }

   public Calendar getCreationTime() {
      return creationTime;
   }

   public void setCreationTime(Calendar creationTime) {
      this.creationTime = creationTime;
   }

   public Calendar getLastModifiedTime() {
      return lastModifiedTime;
   }

   public void setLastModifiedTime(Calendar lastModifiedTime) {
      this.lastModifiedTime = lastModifiedTime;
   }

   public Calendar getLastSyncTime() {
      return lastSyncTime;
   }

   public void setLastSyncTime(Calendar lastSyncTime) {
      this.lastSyncTime = lastSyncTime;
   }

   public List<StorageBacking> getStorageBackings() {
      return storageBackings;
   }

   public void setStorageBackings(List<StorageBacking> storageBackings) {
      this.storageBackings = storageBackings;
   }

   public PublishInfo getPublishInfo() {
      return publishInfo;
   }

   public void setPublishInfo(PublishInfo publishInfo) {
      this.publishInfo = publishInfo;
   }

   public SubscriptionInfo getSubscriptionInfo() {
      return subscriptionInfo;
   }

   public void setSubscriptionInfo(SubscriptionInfo subscriptionInfo) {
      this.subscriptionInfo = subscriptionInfo;
   }

   public OptimizationInfo getOptimizationInfo() {
      return optimizationInfo;
   }

   public void setOptimizationInfo(OptimizationInfo optimizationInfo) {
      this.optimizationInfo = optimizationInfo;
   }
}
