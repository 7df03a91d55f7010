/*
 * Maps the cl_libraryItemVersionFile_view database view, which joins library item, item version
 * and file data into one row per id. Scalar columns hold names, type information, versions, size
 * and cache counts. Three lazy associations reach the owning library view, the item's metadata
 * rows and an optional VMTX template. Each lazy association is loaded on first access, so it has
 * to be read while the persistence session is still open. Several columns have getters only, and
 * their values come from the view rows.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.Type;
import org.springframework.core.style.ToStringCreator;

/**
 * View entity combining library item, item version and file data.
 */
@Entity
@Table(name = "cl_libraryItemVersionFile_view")
public class LibraryItemVersionFileViewModel implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * JPA needs this no-argument constructor to create instances from view rows.
    */
   public LibraryItemVersionFileViewModel(){
      // Empty entity
   }

   /**
    * Returns a set of all metadata associated with this item.
    *
    * @return Set of metadata models that have this item's ID as the entity ID.
    */
   public Set<MetadataModel> getItemMetadata() {
      // Returns the live set, loaded lazily on first access. Its rows are the MetadataModel
      // records whose entityId column equals this id.
      return itemMetadata;
   }

   public void setItemMetadata(Set<MetadataModel> metadata) {
      itemMetadata = metadata;
   }

   /**
    * Returns the view model of the library this item belongs to.
    *
    * @return Library view model joined on the library ID
    */
   public LibraryWithItemsViewModel getLibraryViewModel() {
      // Lazy many-to-one over the libraryId column, so the library view is fetched only when this
      // is first called inside a session.
      return libraryViewModel;
   }

   public void setLibraryViewModel(LibraryWithItemsViewModel libraryViewModel) {
      this.libraryViewModel = libraryViewModel;
   }

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   /**
    * Read-only mapping. The same libraryId column also backs libraryViewModel, so JPA takes the
    * written value from that association and uses this field only for reading.
    */
   @Column(nullable = false, updatable = false, insertable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryId;

   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryItemVersionId;

   @Column(nullable = false)
   private String name;

   @Type(type = "com.vmware.cl.model.NullableStringType")
   @Column(nullable = false)
   private String type;

   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI sourceId;

   /**
    * Column names differ from the field names: creationTime, lastModifiedTime and lastSyncTime
    * read the creationDate, lastModifiedDate and lastSyncDate columns.
    */
   @Temporal(TemporalType.TIMESTAMP)
   @Column(name = "creationDate", nullable = false)
   private Calendar creationTime;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(name = "lastModifiedDate", nullable = true)
   private Calendar lastModifiedTime;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(name = "lastSyncDate", nullable = true)
   private Calendar lastSyncTime;

   private String description;

   /**
    * Optimistic locking counter, stored in the databaseVersion column.
    */
   @Column(name= "databaseVersion", nullable = false)
   @Version
   private Long version;

   @Column(nullable = false)
   private Long contentVersion;

   @Column(nullable = false)
   private Long metadataVersion;

   /**
    * Read from the filesize column. It is 0 only on an instance that was not loaded from the view.
    */
   @Column(name = "filesize")
   private Long size = 0L;

   private Integer numFilesCached;

   private Integer numFilesNotCached;

   private Boolean cached;

   private String libraryItemType;

   private String itemMenuType;
   private String itemType;
   private String libraryItemGuestOs;
   private String isVappTemplate;

   /**
    * Large text stored as a CLOB. It is excluded from optimistic locking, so changing only this
    * field does not increment version.
    */
   @Lob
   @Type(type = "org.hibernate.type.StringClobType")
   @Column(nullable = true)
   @OptimisticLock(excluded = true)
   private String typeAdapterData;

   /*
    * If this item belongs to a library, we want to set it here so the item has access library data.
    */
   @ManyToOne(fetch=FetchType.LAZY)
   @JoinColumn(name="libraryId")
   private LibraryWithItemsViewModel libraryViewModel;

   /*
    * Set of metadata associated with this item.
    */
   @OneToMany(fetch=FetchType.LAZY)
   @JoinColumn(name="entityId")
   private Set<MetadataModel> itemMetadata = new HashSet<MetadataModel>();

   /*
    * VMTX template of this library item, if any.
    */
   @OneToOne(fetch=FetchType.LAZY)
   @JoinColumn(name="id", referencedColumnName = "libraryitemid", insertable = false, updatable = false)
   private VmtxTemplateViewModel vmtxTemplateViewModel;

   public URI getId() {
      return id;
   }

   public void setId(URI in_id) {
      id = in_id;
   }

   public URI getLibraryId() {
      return libraryId;
   }

   public void setLibraryId(URI in_libraryId) {
      libraryId = in_libraryId;
   }

   public String getName() {
      return name;
   }

   public void setName(String in_name) {
      name = in_name;
   }

   public void setType(String in_type) {
      type = in_type;
   }

   public String getType() {
      return type;
   }

   public URI getLibraryItemVersionId() {
      return libraryItemVersionId;
   }

   public void setLibraryItemVersionId(URI in_libraryItemVersionId) {
      libraryItemVersionId = in_libraryItemVersionId;
   }

   public URI getSourceId() {
       return sourceId;
   }

   public void setSourceId(URI in_sourceId) {
       sourceId = in_sourceId;
   }

   public Integer getNumFilesCached() {
      return numFilesCached;
   }

   public void setNumFilesCached(Integer in_numFilesCached) {
      numFilesCached = in_numFilesCached;
   }

   public Integer getNumFilesNotCached() {
      return numFilesNotCached;
   }

   public void setNumFilesNotCached(Integer in_numFilesNotCached) {
      numFilesNotCached = in_numFilesNotCached;
   }

   public Calendar getCreationTime() {
      return creationTime;
   }

   public Calendar getLastModifiedTime() {
      return lastModifiedTime;
   }

   public Calendar getLastSyncTime() {
      return lastSyncTime;
   }

   public String getDescription() {
      return description;
   }

   /**
    * This getter and the two below unbox a Long into a long. They need a loaded, non-null value,
    * which the non-null column declarations require.
    */
   public long getVersion() {
      return version;
   }

   public long getContentVersion() {
      return contentVersion;
   }

   public long getMetadataVersion() {
      return metadataVersion;
   }

   public Long getSize() {
      return size;
   }

   public Boolean getCached() {
      return cached;
   }

   public String getLibraryItemType() {
      return libraryItemType;
   }

   public String getItemMenuType() {
      return itemMenuType;
   }

   public void setItemMenuType(String itemMenuType) {
      this.itemMenuType = itemMenuType;
   }

   public String getItemType() {
      return itemType;
   }

   public void setItemType(String itemType) {
      this.itemType = itemType;
   }

   public String getLibraryItemGuestOs() {
      return libraryItemGuestOs;
   }

   public void setLibraryItemGuestOs(String libraryItemGuestOs) {
      this.libraryItemGuestOs = libraryItemGuestOs;
   }

   public String getTypeAdapterData() {
      return typeAdapterData;
   }

   public void setTypeAdapterData(String typeAdapterData) {
      this.typeAdapterData = typeAdapterData;
   }

   public String getIsVappTemplate() {
      return isVappTemplate;
   }

   public void setIsVappTemplate(String isVappTemplate) {
      this.isVappTemplate = isVappTemplate;
   }

   /**
    * Lazy one-to-one that joins this row's id to the template view's libraryitemid column,
    * read-only on both insert and update. It is null when the item has no such template.
    */
   public VmtxTemplateViewModel getVmtxTemplateViewModel() {
      return vmtxTemplateViewModel;
   }

   public void setVmtxTemplateViewModel(VmtxTemplateViewModel in_vmtxTemplateViewModel) {
      vmtxTemplateViewModel = in_vmtxTemplateViewModel;
   }

   /**
    * Prints ids, names and cache counts only. The lazy associations and the large typeAdapterData
    * are not read here, so logging does not trigger their loading.
    */
   @Override
   public String toString() {
      return new ToStringCreator(this)
                  .append("id", id)
                  .append("name", name)
                  .append("type", type)
                  .append("libraryId", libraryId)
                  .append("libraryItemVersionId", libraryItemVersionId)
                  .append("sourceId", sourceId)
                  .append("numFilesCached", numFilesCached)
                  .append("numFilesNotCached", numFilesNotCached)
                  .toString();
   }

}
