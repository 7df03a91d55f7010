/*
 * Links a group member to one storage location, as one row per storage URI. Each row points back
 * to its GroupMemberEntity through the non-null memberId foreign key, the same column the member's
 * storageEntities list joins on.
 */
package com.vmware.cl.model.replication;

import com.vmware.cl.model.UriType;

import java.io.Serializable;
import java.net.URI;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;

@TypeDefs(value = { @TypeDef(name = "uri", typeClass = UriType.class, defaultForType = URI.class) })
@Entity
@Table(name = "cl_repl_group_member_storage")
public class GroupMemberStorageEntity implements Serializable {
   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   // Eager fetch means loading a storage row also loads its member, which in turn eagerly loads
   // its whole storage list.
   @ManyToOne(fetch = FetchType.EAGER)
   @JoinColumn(name = "memberId", nullable = false)
   @ForeignKey(name = "fk_member_id")
   private GroupMemberEntity groupMember;

   // No @Type here, so the file-level default maps this URI through UriType rather than
   // UuidUriType.
   @Column(name = "storageUri", nullable = false)
   private URI storageUri;

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public GroupMemberEntity getGroupMember() {
      return groupMember;
   }

   public void setGroupMember(GroupMemberEntity groupMember) {
      this.groupMember = groupMember;
   }

   public URI getStorageUri() {
      return storageUri;
   }

   public void setStorageUri(URI storageUri) {
      this.storageUri = storageUri;
   }
}
