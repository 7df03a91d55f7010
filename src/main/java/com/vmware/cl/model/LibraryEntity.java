/*
 * Persists a content library as a JPA entity in table cl_library and converts it into the
 * LibraryModel API object. Callers fill it through setters or start from withId. JPA stamps the
 * creation and modification dates in prePersist and manages the version counter for optimistic
 * locking. toLibrary builds the API object from the flat columns: publish info only when a publish
 * URL is stored, subscription info only for SUBSCRIBED libraries, and optimization info only when
 * that flag is stored. toLibraryInternal starts from toLibrary and adds the stored subscription
 * password, while the eagerly loaded storage set is turned into storage backings.
 */
package com.vmware.cl.model;

import com.vmware.cl.model.utils.StorageUtil;
import com.vmware.content.LibraryModel;
import com.vmware.content.library.OptimizationInfo;
import com.vmware.content.library.PublishInfo;
import com.vmware.content.library.SourceInfo;
import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;

import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;
import org.springframework.core.style.ToStringCreator;

/**
 * Library entity. Each library has a unique
 * id and a version for tracking updates. The unique id is a UUID while the version is a long.
 */
@TypeDefs(@TypeDef(name = "uri", defaultForType = URI.class, typeClass = UriType.class))
@Entity
@Table(name = "cl_library")
public class LibraryEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * Primary key, a URI stored through a custom UUID type. toLibrary calls toString on it, so it
    * must be set before mapping.
    */
   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   @Column(nullable = false)
   private String name;

   /**
    * Indicates the library type, e.g. local or subscribed.
    */
   @Column(nullable = false)
   @Enumerated(EnumType.STRING)
   private LibraryTypeEnum type;

   /**
    * Indicates whether remote publishing optimization is turned on.
    *
    * This flag can be null when no value has been stored.
    */
   @Column(nullable = true)
   private Boolean optimizedRemotePublish;

   private String description;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   private Calendar creationDate;

   /**
    * Excluded from optimistic locking, so a change to this date alone does not make Hibernate
    * increment version.
    */
   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   @OptimisticLock(excluded = true)
   private Calendar lastModifiedDate;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = true)
   private Calendar lastSyncDate;

   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.BinaryStringType")
   private String serverGuid;

   @Column(nullable = false)
   private boolean published;

   /**
    * Stored by constant name and defaults to NONE, so a new entity reads back as NONE.
    * getPublishAuthenticationMethod rebuilds the API type from that name.
    */
   @Column(name = "publishAuthMethod", nullable = true)
   @Enumerated(EnumType.STRING)
   private PublishInfo.AuthenticationMethod.Values publishAuthenticationMethod = PublishInfo.AuthenticationMethod.Values.NONE;

   private URI publishUrl;

   private String publishUserName;

   /**
    * Set only together with the method and user name. toLibrary reveals only whether it is
    * non-null, never its characters.
    */
   private char[] publishPassword;

   @Column(nullable = false)
   private boolean persistJsonEnabled = false;

   @Column(nullable = false)
   private boolean autoSyncEnabled;

   /**
    * Same storage rule as the publish method: saved by constant name, NONE until
    * setSubscriptionAuthenticationMethod changes it.
    */
   @Column(name = "subscriptionAuthMethod", nullable = true)
   @Enumerated(EnumType.STRING)
   private SubscriptionInfo.AuthenticationMethod.Values subscriptionAuthenticationMethod = SubscriptionInfo.AuthenticationMethod.Values.NONE;

   private boolean subscriptionOnDemand;

   private URI subscriptionUrl;

   private String subscriptionUserName;

   private char[] subscriptionPassword;

   private String subscriptionSslThumbprint;

   /**
    * Storage locations of the library, loaded eagerly with the entity through the
    * cl_library_storage join table (library_id to storage_id). The field has package access, and
    * getStorages hands out this same set.
    */
   @ManyToMany(fetch = FetchType.EAGER)
   @ForeignKey(
      name = "fk_library_id",
      inverseName = "fk_storage_id"
   )
   @JoinTable(
      name = "cl_library_storage",
      joinColumns = { @JoinColumn(name = "library_id") },
      inverseJoinColumns = { @JoinColumn(name = "storage_id") }
   )
   Set<StorageModel> storages;

   /**
    * Version field to be used to detect concurrent update issues.
    */
   @Version
   @Column(nullable = false)
   private long version;

   /**
    * Version field to track the library content.
    */
   @Column(nullable = false)
   private long contentVersion;

   /**
    * The id of the source library. If the library is subscribed, this is
    * the id of the library which it subscribed to.
    */
   @Column
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI sourceLibraryId;

   /**
    * The id of the subscription.  This field is only used by subscribed
    * libraries, i.e. libraries of type SUBSCRIBED.
    */
   @Column
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI subscriptionId;

   /**
    * Starts with an empty storage set and both counters at 1. All dates stay null until prePersist
    * runs at the first insert.
    */
   public LibraryEntity() {
      storages = new HashSet<StorageModel>();
      this.version = 1;
      this.contentVersion = 1;
   }

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public Calendar getCreationDate() {
      return creationDate;
   }

   public void setLastModifiedDate(Calendar lastModifiedDate) {
      this.lastModifiedDate = lastModifiedDate;
   }

   public Calendar getLastModifiedDate() {
      return lastModifiedDate;
   }

   public Calendar getLastSyncDate() {
      return lastSyncDate;
   }

   public void setLastSyncDate(Calendar lastSyncDate) {
      this.lastSyncDate = lastSyncDate;
   }

   public URI getReplicationGroupId() {
      return null;
   }

   public void setReplicationGroupId(URI replicationGroupId) {
      // Not stored; getReplicationGroupId always returns null
   }

   public boolean isPublished() {
      return published;
   }

   public void setPublished(boolean published) {
      this.published = published;
   }

   public URI getPublishUrl() {
      return publishUrl;
   }

   public void setPublishUrl(URI publishUrl) {
      this.publishUrl = publishUrl;
   }

   public boolean isPersistJsonEnabled() {
      return persistJsonEnabled;
   }

   public void setPersistJsonEnabled(boolean persistJsonEnabled) {
      this.persistJsonEnabled = persistJsonEnabled;
   }

   public boolean isAutoSyncEnabled() {
      return autoSyncEnabled;
   }

   public void setAutoSyncEnabled(boolean autoSyncEnabled) {
      this.autoSyncEnabled = autoSyncEnabled;
   }

   public boolean isSubscriptionOnDemand() {
      return subscriptionOnDemand;
   }

   public void setSubscriptionOnDemand(boolean subscriptionOnDemand) {
      this.subscriptionOnDemand = subscriptionOnDemand;
   }

   public URI getSubscriptionUrl() {
      return subscriptionUrl;
   }

   public void setSubscriptionUrl(URI subscriptionUrl) {
      this.subscriptionUrl = subscriptionUrl;
   }

   public String getPublishUserName() {
      return publishUserName;
   }

   public char[] getPublishPassword() {
      return publishPassword;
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

   public void setSubscriptionSslThumbprint(String subscriptionSslThumbprint) {
      this.subscriptionSslThumbprint = subscriptionSslThumbprint;
   }

   public void setType(LibraryTypeEnum type) {
      this.type = type;
   }

   public LibraryTypeEnum getType() {
      return type;
   }

   public Boolean getOptimizedRemotePublish() {
      return optimizedRemotePublish;
   }

   public void setOptimizedRemotePublish(Boolean optimizedRemotePublish) {
      this.optimizedRemotePublish = optimizedRemotePublish;
   }

   /**
    * Returns the field itself, not a copy, so adding or removing StorageModel objects edits the
    * association that gets persisted.
    */
   public Set<StorageModel> getStorages() {
      return storages;
   }

   /**
    * Runs before the first insert. Both dates get the same Calendar object, so a new library has
    * equal creation and modification times and one shared instance until setLastModifiedDate
    * replaces it.
    */
   @PrePersist
   protected void prePersist() {
      creationDate = Calendar.getInstance();
      lastModifiedDate = creationDate;
   }

   public long getVersion() {
      return version;
   }

   public void setVersion(long version) {
      this.version = version;
   }

   public long getContentVersion() {
      return contentVersion;
   }

   /**
    * Unlike version, JPA does not manage this counter, and in this class it changes only through
    * this setter.
    */
   public void setContentVersion(long contentVersion) {
      this.contentVersion = contentVersion;
   }

   public URI getSourceLibraryId() {
      return sourceLibraryId;
   }

   public void setSourceLibraryId(URI sourceLibraryId) {
      this.sourceLibraryId = sourceLibraryId;
   }

   public URI getSubscriptionId() {
      return subscriptionId;
   }

   public void setSubscriptionId(URI subscriptionId) {
      this.subscriptionId = subscriptionId;
   }

   /**
    * Replaces the method, user name and password together. A null authMethod throws at the first
    * line, before any field changes.
    */
   public void setPublishAuthenticationMethod(PublishInfo.AuthenticationMethod authMethod, String userName,
         char[] password) {
      this.publishAuthenticationMethod = authMethod.getEnumValue();
      this.publishUserName = userName;
      this.publishPassword = password;
   }

   /**
    * Rebuilds the API wrapper from the stored constant's name; for example, the default NONE
    * becomes AuthenticationMethod.valueOf("NONE").
    */
   public PublishInfo.AuthenticationMethod getPublishAuthenticationMethod()
   {
      return PublishInfo.AuthenticationMethod.valueOf(publishAuthenticationMethod.toString());
   }

   /**
    * Same contract as setPublishAuthenticationMethod, applied to the subscription credentials.
    */
   public void setSubscriptionAuthenticationMethod(SubscriptionInfo.AuthenticationMethod authMethod, String userName,
         char[] password) {
      this.subscriptionAuthenticationMethod = authMethod.getEnumValue();
      this.subscriptionUserName = userName;
      this.subscriptionPassword = password;
   }

   /**
    * Converts by constant name, as getPublishAuthenticationMethod does.
    */
   public SubscriptionInfo.AuthenticationMethod getSubscriptionAuthenticationMethod()
   {
      return SubscriptionInfo.AuthenticationMethod.valueOf(subscriptionAuthenticationMethod.toString());
   }

   public String getServerGuid() {
      return serverGuid;
   }

   public void setServerGuid(String serverGuid) {
      this.serverGuid = serverGuid;
   }

   @Override
   public String toString() {
      // Dates that are not yet set are shown as null. Passwords are left out, and an unset
      // optimizedRemotePublish prints as "false (unset)".
      return new ToStringCreator(this).append("id", id).append("name", name).append("description", description)
            .append("created", (creationDate != null) ? DateFormat.getDateTimeInstance().format(creationDate.getTime())
                  : creationDate)
            .append("modified", (lastModifiedDate != null) ? DateFormat.getDateTimeInstance().format(lastModifiedDate.getTime())
                  : lastModifiedDate)
            .append("synced", (lastSyncDate != null) ? DateFormat.getDateTimeInstance().format(lastSyncDate.getTime())
                  : lastSyncDate)
            .append("optimizedRemotePublish", (optimizedRemotePublish != null) ? optimizedRemotePublish : "false (unset)").toString();
   }

   /**
    * Builds a new entity that carries only the given id, with constructor defaults for the rest:
    * both versions at 1, an empty storage set and null dates.
    */
   public static LibraryEntity withId(URI id) {
      LibraryEntity model = new LibraryEntity();
      model.id = id;
      return model;
   }

   /**
    * Maps this entity to the CL library object.
    *
    * This method returns a library object which is "internal" because it
    * carries the subscription password.
    *
    * @return Library object
    */
   public LibraryModel toLibraryInternal()
   {
      // Expects subscription info on the result, which toLibrary creates only for SUBSCRIBED
      // libraries. The next call overwrites whatever password toLibrary set there (the empty
      // marker or nothing) with the stored one, which may itself be null.
      LibraryModel lib = toLibrary();

      // The password is populated here for internal use. It should not be
      // part of the CL API.
      lib.getSubscriptionInfo().setPassword(this.getSubscriptionPassword());

      return lib;
   }

   /**
    * Maps this entity to the CL library object.
    *
    * @return Library object
    */
   public LibraryModel toLibrary() {
      // Copies the scalar columns first. The version becomes a string, so version 7 gives "7". The
      // type is mapped between enums by constant name, so it must be set and have a LibraryType
      // constant of the same name.
      LibraryModel library = new LibraryModel();
      library.setId(id.toString());
      library.setName(name);
      library.setDescription(description);
      library.setCreationTime(creationDate);
      library.setLastModifiedTime(lastModifiedDate);
      library.setLastSyncTime(lastSyncDate);
      library.setType(LibraryModel.LibraryType.valueOf(getType().toString()));
      library.setVersion(String.valueOf(version));

      // Publish info is attached only when a publish URL is stored. A library with published true
      // but no URL gets no publish info, so its flag, user name and JSON setting are left off the
      // result.
      if (publishUrl != null) {
         PublishInfo publishInfo = new PublishInfo();
         publishInfo.setPublished(published);
         publishInfo.setPublishUrl(publishUrl);
         publishInfo.setAuthenticationMethod(getPublishAuthenticationMethod());
         publishInfo.setUserName(publishUserName);
         publishInfo.setPersistJsonEnabled(persistJsonEnabled);

         // Do NOT expose the stored password; an empty one only marks that it is set.
         if (getPublishPassword() != null) {
            publishInfo.setPassword("".toCharArray());
         }

         library.setPublishInfo(publishInfo);
      }

      // Subscription fields are mapped only for SUBSCRIBED libraries. For any other type they stay
      // in the entity but do not appear on the result.
      if (LibraryTypeEnum.SUBSCRIBED == getType()) {
         SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
         subscriptionInfo.setAutomaticSyncEnabled(autoSyncEnabled);
         subscriptionInfo.setOnDemand(subscriptionOnDemand);
         subscriptionInfo.setSubscriptionUrl(subscriptionUrl);
         subscriptionInfo.setAuthenticationMethod(getSubscriptionAuthenticationMethod());
         subscriptionInfo.setUserName(subscriptionUserName);

         // Do NOT expose the stored password; an empty one only marks that it is set.
         if (getSubscriptionPassword() != null) {
            subscriptionInfo.setPassword("".toCharArray());
         }

         subscriptionInfo.setSslThumbprint(subscriptionSslThumbprint);

         // Library source/subscription info
         if (sourceLibraryId != null || subscriptionId != null) {
            // Built when either id is present, and an absent one is set as null. For example, with
            // only subscriptionId stored, the SourceInfo has a null source library.
            SourceInfo sourceInfo = new SourceInfo();
            sourceInfo.setSourceLibrary((sourceLibraryId != null) ? sourceLibraryId.toString() : null);
            sourceInfo.setSubscription((subscriptionId != null) ? subscriptionId.toString() : null);
            subscriptionInfo.setSourceInfo(sourceInfo);
         }

         library.setSubscriptionInfo(subscriptionInfo);
      }

      // Each StorageModel is converted by StorageUtil in the set's iteration order. An empty set
      // gives an empty list, not null.
      List<StorageBacking> storageBackings = new LinkedList<StorageBacking>();
      List<StorageBacking> currentStorageBackings = new LinkedList<StorageBacking>();

      for (StorageModel storageModel : storages) {

         storageBackings.add(StorageUtil.toStorageBacking(storageModel));
         currentStorageBackings.add(StorageUtil.toStorageBacking(storageModel));
      }

      library.setStorageBackings(storageBackings);

      // Optimization info, only set if a value has been explicitly stored
      if (optimizedRemotePublish != null) {
         OptimizationInfo opts = new OptimizationInfo();
         opts.setOptimizeRemotePublishing(optimizedRemotePublish);
         library.setOptimizationInfo(opts);
      }

      return library;
   }
}
