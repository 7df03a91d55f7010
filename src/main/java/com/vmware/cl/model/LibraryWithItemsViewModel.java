/*
 * Maps each row of cl_libraryWithItems_view: a library's settings, publish and subscription
 * details, and item totals. Apart from setLibraryMetadata there are no setters, so field values
 * come only from loading rows; field initializers apply just to instances built with new. Storage
 * backings are loaded eagerly through the cl_library_storage join table. Metadata and item views
 * are lazy, so they must first be read while the persistence session is open. version is the
 * optimistic-lock counter.
 */
package com.vmware.cl.model;

import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.SubscriptionInfo;

import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "cl_libraryWithItems_view")
public class LibraryWithItemsViewModel implements Serializable {

   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   @Column(nullable = false)
   private String name;

   /**
    * Stored as the constant's name, so renaming a LibraryTypeEnum constant stops existing rows
    * from loading.
    */
   @Column(nullable = false)
   @Enumerated(EnumType.STRING)
   private LibraryTypeEnum type;

   private String description;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   private Calendar creationDate;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   private Calendar lastModifiedDate;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = true)
   private Calendar lastSyncDate;

   /**
    * Mapped through BinaryStringType, and required to be non-null.
    */
   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.BinaryStringType")
   private String serverGuid;

   /**
    * Boxed, so it can be null, unlike the primitive published flag.
    */
   @Column(nullable = true)
   private Boolean optimizedRemotePublish;

   @Column(nullable = false)
   private boolean published;

   /**
    * Stored by name in the column publishAuthMethod. The NONE default holds only for instances
    * made with new; when a row is loaded, the column value replaces it, even when that value is
    * null.
    */
   @Column(name = "publishAuthMethod", nullable = true)
   @Enumerated(EnumType.STRING)
   private PublishInfo.AuthenticationMethod.Values publishAuthenticationMethod =
      PublishInfo.AuthenticationMethod.Values.NONE;

   private URI publishUrl;

   private String publishUserName;

   /**
    * The getter returns this array itself rather than a copy, so a caller who changes or clears it
    * changes this entity's state.
    */
   private char[] publishPassword;

   /**
    * False unless the loaded row says otherwise, and never null.
    */
   @Column(nullable = false)
   private boolean persistJsonEnabled = false;

   @Column(nullable = false)
   private boolean autoSyncEnabled;

   /**
    * Stored by name in the column subscriptionAuthMethod. As with the publish method, NONE is only
    * the default for new instances.
    */
   @Column(name = "subscriptionAuthMethod", nullable = true)
   @Enumerated(EnumType.STRING)
   private SubscriptionInfo.AuthenticationMethod.Values subscriptionAuthenticationMethod =
      SubscriptionInfo.AuthenticationMethod.Values.NONE;

   private boolean subscriptionOnDemand;

   private URI subscriptionUrl;

   private String subscriptionUserName;

   /**
    * As with publishPassword, the getter hands out this same array.
    */
   private char[] subscriptionPassword;

   private String subscriptionSslThumbprint;

   /**
    * Package-private, unlike the other fields. Eager fetching loads the backings together with the
    * library, so getStorageBackings works after the session closes.
    */
   @OneToMany(fetch = FetchType.EAGER)
   @JoinTable(
      name = "cl_library_storage",
      joinColumns = @JoinColumn(name = "library_id"),
      inverseJoinColumns = @JoinColumn(name = "storage_id")
   )
   Set<StorageModel> storageBackings = new HashSet<>();

   /**
    * Optimistic-lock counter, checked and incremented by the persistence provider.
    */
   @Version
   @Column(nullable = false)
   private long version = 1L;

   @Column(nullable = false)
   private long contentVersion = 1L;

   @Column
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI sourceLibraryId;

   @Column
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI subscriptionId;

   private String passwordProtected;

   /**
    * The three totals are 0 on new instances and take the view's values once loaded.
    */
   private Long numberOfTemplates = 0L;

   private Long numberOfOther = 0L;

   private Long fileSizeInBytes = 0L;

   /**
    * Joined on the entityId column of MetadataModel, so it collects metadata rows whose entityId
    * equals this library's id.
    */
   @OneToMany(fetch = FetchType.LAZY)
   @JoinColumn(name = "entityId")
   private Set<MetadataModel> libraryMetadata = new HashSet<>();

   public Set<MetadataModel> getLibraryMetadata() {
      return libraryMetadata;
   }

   /**
    * Replaces the whole set reference instead of changing the loaded set's contents.
    */
   public void setLibraryMetadata(Set<MetadataModel> metadata) {
      libraryMetadata = metadata;
   }

   /**
    * The libraryViewModel field on LibraryItemVersionFileViewModel owns this relation, so adding
    * to this set does not write anything.
    */
   @OneToMany(fetch = FetchType.LAZY, mappedBy = "libraryViewModel")
   private Set<LibraryItemVersionFileViewModel> libraryItemViewModels =
      new HashSet<>();

   /**
    * Returns the libraryItemViewModels set itself; its getter name does not match the field name.
    */
   public Set<LibraryItemVersionFileViewModel> getLibraryItemViews() {
      return libraryItemViewModels;
   }

   public URI getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public LibraryTypeEnum getType() {
      return type;
   }

   public String getDescription() {
      return description;
   }

   public Calendar getCreationDate() {
      return creationDate;
   }

   public Calendar getLastModifiedDate() {
      return lastModifiedDate;
   }

   public Calendar getLastSyncDate() {
      return lastSyncDate;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   public boolean isPublished() {
      return published;
   }

   public PublishInfo.AuthenticationMethod.Values getPublishAuthenticationMethod() {
      return publishAuthenticationMethod;
   }

   public URI getPublishUrl() {
      return publishUrl;
   }

   public String getPublishUserName() {
      return publishUserName;
   }

   public char[] getPublishPassword() {
      return publishPassword;
   }

   public boolean isPersistJsonEnabled() {
      return persistJsonEnabled;
   }

   public boolean isAutoSyncEnabled() {
      return autoSyncEnabled;
   }

   public SubscriptionInfo.AuthenticationMethod.Values getSubscriptionAuthenticationMethod() {
      return subscriptionAuthenticationMethod;
   }

   public boolean isSubscriptionOnDemand() {
      return subscriptionOnDemand;
   }

   public URI getSubscriptionUrl() {
      return subscriptionUrl;
   }

   public String getSubscriptionUserName() {
      return subscriptionUserName;
   }

   public char[] getSubscriptionPassword() {
      return subscriptionPassword;
   }

   public String getSubscriptionSslThumbprint() {
      return subscriptionSslThumbprint;
   }

   /**
    * Returns the live set, not a copy.
    */
   public Set<StorageModel> getStorageBackings() {
      return storageBackings;
   }

   public long getVersion() {
      return version;
   }

   public long getContentVersion() {
      return contentVersion;
   }

   public String getPasswordProtected() {
      return passwordProtected;
   }

   public Long getNumberOfTemplates() {
      return numberOfTemplates;
   }

   public Long getNumberOfOther() {
      return numberOfOther;
   }

   public Long getFileSizeInBytes() {
      return fileSizeInBytes;
   }

   public URI getSourceLibraryId() {
      return sourceLibraryId;
   }

   public URI getSubscriptionId() {
      return subscriptionId;
   }

}
