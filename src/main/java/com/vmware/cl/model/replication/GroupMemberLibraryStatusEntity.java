/*
 * Records the replication state of one library on one group member, keyed by its own UUID-typed
 * URI, together with any error text. The member and library are held only as URI values, not as
 * mapped associations, so Hibernate adds no join or foreign key for them and callers must keep
 * them consistent.
 */
package com.vmware.cl.model.replication;

import com.vmware.cl.model.UriType;
import com.vmware.contentinternal.replication.group.library.StatusTypes;

import java.io.Serializable;
import java.net.URI;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;

@TypeDefs(value = { @TypeDef(name = "uri", typeClass = UriType.class, defaultForType = URI.class) })
@Entity
@Table(name = "cl_repl_group_library_status")
public class GroupMemberLibraryStatusEntity implements Serializable {
   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI memberId;

   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI libraryId;

   // Stored as the constant's name, so renaming a Values constant leaves existing rows unreadable,
   // while reordering constants does not.
   @Enumerated(EnumType.STRING)
   private StatusTypes.Info.State.Values state;

   // Has no @Column, so it maps to a nullable column with default settings and stays null until
   // setReplicaError is called.
   private String replicaError;

   public URI getId() {
      return id;
   }

   public void setId(URI id) {
      this.id = id;
   }

   public URI getMemberId() {
      return memberId;
   }

   public void setMemberId(URI memberId) {
      this.memberId = memberId;
   }

   public URI getLibraryId() {
      return libraryId;
   }

   public void setLibraryId(URI libraryId) {
      this.libraryId = libraryId;
   }

   public StatusTypes.Info.State.Values getState() {
      return state;
   }

   public void setState(StatusTypes.Info.State.Values state) {
      this.state = state;
   }

   public String getReplicaError() {
      return replicaError;
   }

   public void setReplicaError(String replicaError) {
      this.replicaError = replicaError;
   }
}
