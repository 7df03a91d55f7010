/*
 * Persists one member of a replication group, keyed by a UUID-typed URI, with its group, whether
 * it is the master, the master library it points at, its endpoint and the time it last replicated.
 * Its storage rows live in GroupMemberStorageEntity, joined on that table's memberId column and
 * loaded eagerly with the member.
 */
package com.vmware.cl.model.replication;

import com.vmware.cl.model.UriType;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;

@TypeDefs(value = { @TypeDef(name = "uri", typeClass = UriType.class, defaultForType = URI.class) })
@Entity
@Table(name = "cl_replication_group_member")
public class GroupMemberEntity implements Serializable {
   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI groupId;

   // Primitive boolean, so a new entity holds false until setMaster is called and the non-null
   // column always gets a value.
   @Column(nullable = false)
   private boolean master;

   @Column(nullable = true)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI masterLibraryId;

   @Column(nullable = true)
   private URI clsEndpoint;

   @OneToMany(fetch = FetchType.EAGER)
   @JoinColumn(name = "memberId")
   List<GroupMemberStorageEntity> storageEntities = new ArrayList<GroupMemberStorageEntity>();

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = true)
   private Calendar lastReplicationDate;

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public URI getGroupId() {
      return groupId;
   }

   public void setGroupId(URI groupId) {
      this.groupId = groupId;
   }

   public boolean isMaster() {
      return master;
   }

   public void setMaster(boolean master) {
      this.master = master;
   }

   public URI getMasterLibraryId() {
      return masterLibraryId;
   }

   public void setMasterLibraryId(URI masterLibraryId) {
      this.masterLibraryId = masterLibraryId;
   }

   public URI getClsEndpoint() {
      return clsEndpoint;
   }

   public void setClsEndpoint(URI clsEndpoint) {
      this.clsEndpoint = clsEndpoint;
   }

   // Returns the held list itself, and there is no setter, so callers add or remove storage rows
   // by changing this list.
   public List<GroupMemberStorageEntity> getStorageEntities() {
      return storageEntities;
   }

   public Calendar getLastReplicationDate() {
      return lastReplicationDate;
   }

   public void setLastReplicationDate(Calendar lastReplicationDate) {
      this.lastReplicationDate = lastReplicationDate;
   }
}
