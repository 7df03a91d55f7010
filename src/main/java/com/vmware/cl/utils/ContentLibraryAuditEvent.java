/*
 * Gathers what one audit event needs (a target managed object reference, a target name and a map
 * of named arguments) through the nested fluent Builder, then freezes it into a value object whose
 * fields never change. Each Builder arg method writes one fixed key and turns its input into a
 * String, with null mapped to "", so the map holds no null values. The Guava ImmutableMap.Builder
 * behind it fails on a null value or on a duplicate key at build time. So each arg method should
 * be called at most once per Builder, and the map keeps the order of the calls.
 */
package com.vmware.cl.utils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;
import java.util.Map;

/**
 * This class aids in creating audit events. One can create audit events by setting the target fields and any
 * optional event related arguments.
 */
public class ContentLibraryAuditEvent {
   /**
    * Copied unchecked from the Builder, so it is null when targetRef was never set.
    */
   private final ManagedObjectReference targetRef;
   private final String targetName;
   /**
    * Built once in the constructor; every value is a String even though the type says Object.
    */
   private final Map<String, Object> eventArgs;

   /**
    * Each constant carries a string equal to its own name, and that string is what
    * argStorageBackingType stores in the event arguments.
    */
   public enum StorageBackingType {
      DATASTORE("DATASTORE"),
      NFS3("NFS3"),
      NFS4("NFS4"),
      SMB("SMB"),
      FILE("FILE");

      private final String storageBackingType;

      private StorageBackingType(String storageBackingType) {
         this.storageBackingType = storageBackingType;
      }

      /**
       * @return the string representation of the storage backing type.
       */
      public String getStorageBackingType() {
         return storageBackingType;
      }
   }

   /**
    * Every setter returns this, so calls chain and end with build(); targetRef and targetName may
    * be set any number of times, the last value winning.
    */
   public static class Builder {
      private ManagedObjectReference targetRef;
      private String targetName;

      /**
       * Guava's builder keeps insertion order and rejects null keys and values, which is why every
       * arg method normalizes its input before put.
       */
      private ImmutableMap.Builder<String, Object> eventArgsBuilder = ImmutableMap.builder();

      public Builder targetRef(ManagedObjectReference ref) {
         this.targetRef = ref;
         return this;
      }

      public Builder targetName(String name) {
         this.targetName = name;
         return this;
      }

      public Builder argLibraryId(URI libraryId) {
         eventArgsBuilder.put("libraryId", normalizeEventArg(libraryId));
         return this;
      }

      public Builder argLibraryName(String libraryName) {
         eventArgsBuilder.put("libraryName", Strings.nullToEmpty(libraryName));
         return this;
      }

      public Builder argItemId(URI itemId) {
         eventArgsBuilder.put("libraryItemId", normalizeEventArg(itemId));
         return this;
      }

      public Builder argItemName(String itemName) {
         eventArgsBuilder.put("libraryItemName", Strings.nullToEmpty(itemName));
         return this;
      }

      public Builder argItemFolderName(String itemFolderName) {
         eventArgsBuilder.put("itemFolderName", Strings.nullToEmpty(itemFolderName));
         return this;
      }

      public Builder argItemFolderPath(String itemFolderPath) {
         eventArgsBuilder.put("itemFolderPath", Strings.nullToEmpty(itemFolderPath));
         return this;
      }

      /**
       * Only the reference's value string is stored, not the whole reference; a null reference
       * stores "".
       */
      public Builder argTaskId(ManagedObjectReference taskRef) {
         String taskId = (taskRef != null) ? taskRef.getValue() : null;
         eventArgsBuilder.put("taskId", Strings.nullToEmpty(taskId));
         return this;
      }

      public Builder argTargetLibraryId(URI targetLibraryId) {
         eventArgsBuilder.put("targetLibraryId", normalizeEventArg(targetLibraryId));
         return this;
      }

      public Builder argTargetLibraryName(String targetLibraryName) {
         eventArgsBuilder.put("targetLibraryName", Strings.nullToEmpty(targetLibraryName));
         return this;
      }

      public Builder argTargetLibraryItemId(URI targetLibraryItemId) {
         eventArgsBuilder.put("targetLibraryItemId", normalizeEventArg(targetLibraryItemId));
         return this;
      }

      public Builder argTargetLibraryItemName(String targetLibraryItemName) {
         eventArgsBuilder.put("targetLibraryItemName", Strings.nullToEmpty(targetLibraryItemName));
         return this;
      }

      public Builder argSourceLibraryId(URI sourceLibraryId) {
         eventArgsBuilder.put("sourceLibraryId", normalizeEventArg(sourceLibraryId));
         return this;
      }

      public Builder argSourceLibraryName(String sourceLibraryName) {
         eventArgsBuilder.put("sourceLibraryName", Strings.nullToEmpty(sourceLibraryName));
         return this;
      }

      public Builder argSourceLibraryItemId(URI sourceLibraryItemId) {
         eventArgsBuilder.put("sourceLibraryItemId", normalizeEventArg(sourceLibraryItemId));
         return this;
      }

      public Builder argSourceLibraryItemName(String sourceLibraryItemName) {
         eventArgsBuilder.put("sourceLibraryItemName", Strings.nullToEmpty(sourceLibraryItemName));
         return this;
      }

      public Builder argFileId(URI fileId) {
         eventArgsBuilder.put("fileId", normalizeEventArg(fileId));
         return this;
      }

      public Builder argFileName(String fileName) {
         eventArgsBuilder.put("fileName", Strings.nullToEmpty(fileName));
         return this;
      }

      public Builder argFilePath(String filePath) {
         eventArgsBuilder.put("filePath", Strings.nullToEmpty(filePath));
         return this;
      }

      /**
       * A null type stores "", otherwise the constant's string, such as "NFS4" for NFS4.
       */
      public Builder argStorageBackingType(StorageBackingType storageBackingType) {
         eventArgsBuilder.put("storageBackingType", (storageBackingType != null)
               ? storageBackingType.getStorageBackingType()
               : "");
         return this;
      }

      public Builder argPublishedLibraryId(URI publishedLibraryId) {
         eventArgsBuilder.put("publishedLibraryId", normalizeEventArg(publishedLibraryId));
         return this;
      }

      public Builder argPublishedLibraryName(String publishedLibraryName) {
         eventArgsBuilder.put("publishedLibraryName", Strings.nullToEmpty(publishedLibraryName));
         return this;
      }

      public Builder argSubscribedLibraryId(URI subscribedLibraryId) {
         eventArgsBuilder.put("subscribedLibraryId", normalizeEventArg(subscribedLibraryId));
         return this;
      }

      public Builder argSubscribedLibraryName(String subscribedLibraryName) {
         eventArgsBuilder.put("subscribedLibraryName", Strings.nullToEmpty(subscribedLibraryName));
         return this;
      }

      public Builder argSubscriptionId(URI subscriptionId) {
         eventArgsBuilder.put("subscriptionId", normalizeEventArg(subscriptionId));
         return this;
      }

      public Builder argHostId(String host) {
         eventArgsBuilder.put("hostId", Strings.nullToEmpty(host));
         return this;
      }

      public Builder argClusterId(String cluster) {
         eventArgsBuilder.put("clusterId", Strings.nullToEmpty(cluster));
         return this;
      }

      public Builder argResourcePoolId(String resourcePoolId) {
         eventArgsBuilder.put("resourcePoolId", Strings.nullToEmpty(resourcePoolId));
         return this;
      }

      public Builder argFolderId(String folder) {
         eventArgsBuilder.put("folderId", Strings.nullToEmpty(folder));
         return this;
      }

      public Builder argNetworkId(String network) {
         eventArgsBuilder.put("networkId", Strings.nullToEmpty(network));
         return this;
      }

      public Builder argSubscriberVcenterHostname(String subscriberVcenterHostname) {
         eventArgsBuilder.put("subscriberVcenterHostname", Strings.nullToEmpty(subscriberVcenterHostname));
         return this;
      }

      /**
       * The port becomes its decimal text, so 443L stores "443"; null stores "".
       */
      public Builder argSubscriberVcenterHttpsPort(Long subscriberVcenterHttpsPort) {
         String httpsPort = "";
         if (subscriberVcenterHttpsPort != null) {
            httpsPort = String.valueOf(subscriberVcenterHttpsPort);
         }
         eventArgsBuilder.put("subscriberVcenterHttpsPort", httpsPort);
         return this;
      }

      /**
       * Shared by every URI-valued argument: a null URI gives "" and any other URI gives its
       * toString() text.
       */
      private String normalizeEventArg(URI eventArg) {
         return Strings.nullToEmpty((eventArg != null) ? eventArg.toString() : null);
      }

      /**
       * The map is built here, so a key added twice by repeated arg calls surfaces as a failure
       * from this call, not from the arg method.
       */
      public ContentLibraryAuditEvent build() {
         return new ContentLibraryAuditEvent(this);
      }
   }

   /**
    * Reachable only through Builder.build(); the Builder's map builder produces a fresh immutable
    * map each time build() runs.
    */
   private ContentLibraryAuditEvent(Builder builder) {
      this.targetRef = builder.targetRef;
      this.targetName = builder.targetName;
      this.eventArgs = builder.eventArgsBuilder.build();
   }

   public ManagedObjectReference getTargetRef() {
      return targetRef;
   }

   public String getTargetName() {
      return targetName;
   }

   /**
    * The returned map is immutable, so callers cannot add or change arguments after build().
    */
   public Map<String, Object> getEventArgs() {
      return eventArgs;
   }

   @Override
   public String toString() {
      // Includes all three fields so that logged events show the full argument map.
      return MoreObjects.toStringHelper(this)
            .add("targetRef", targetRef)
            .add("targetName", targetName)
            .add("eventArgs", eventArgs)
            .toString();
   }
}
