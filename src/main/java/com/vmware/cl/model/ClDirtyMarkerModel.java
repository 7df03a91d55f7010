/*
 * Maps one row of the cl_dirty_marker table, recording that a resource from a given provider has
 * changed, with the binding class, change type, time, optional owner and an opaque byte payload.
 * The sequence-generated id is also the marker's generation number through the DirtyMarkerModel
 * accessors. The persistence provider calls prePersist before the insert to fill in a missing
 * timestamp. equals and hashCode cover every column, including id, so the same object compares
 * differently once its id has been assigned.
 */
package com.vmware.cl.model;

import com.vmware.vcde.ispublishing.persist.DirtyMarkerModel;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Type;

/**
 * The local dirty marker db object model class
 *
 */
@Entity
@Table(name = "cl_dirty_marker")
public class ClDirtyMarkerModel implements DirtyMarkerModel, Serializable {
   private static final long serialVersionUID = 1L;

   /**
    * Values come from the cl_sq_dirty_marker_id sequence and stay null until the entity is
    * persisted; this is the value exposed as the generation number.
    */
   @Id
   @SequenceGenerator(name = "DIRTY_MARKER_SEQ",
                      sequenceName = "cl_sq_dirty_marker_id")
   @GeneratedValue(strategy = GenerationType.AUTO, generator = "DIRTY_MARKER_SEQ")
   @Column(name = "id")
   private Long    id;

   @Column(name = "provider_id",
           nullable = false,
           length = 128)
   private String  providerId;

   @Column(name = "resource_id",
           nullable = false,
           length = 1024)
   private String  resourceId;

   @Column(name = "binding_class",
           nullable = false,
           length = 128)
   private String  bindingClassName;

   @Column(name = "change_type",
           nullable = false,
           length = 16)
   private String  changeType;

   /**
    * Indexed as cl_ix_dirty_marker_timestamp; the column is non-null, and prePersist supplies the
    * current time when the caller left it unset.
    */
   @Index(name = "cl_ix_dirty_marker_timestamp")
   @Temporal(TemporalType.TIMESTAMP)
   @Column(name = "time_stamp",
           nullable = false,
           length = 23)
   private Date    timestamp;

   /**
    * Stored as a character large object, so owner text is not bound by a column length; it is the
    * only nullable string field.
    */
   @Lob
   @Column(name = "owner",
           nullable = true)
   @Type(type = "org.hibernate.type.MaterializedClobType")
   private String  owner;

   @Column(name = "permission_assigned",
           nullable = false)
   private boolean permissionAssigned;

   /**
    * Nullable binary payload of up to 16777215 bytes; this class only compares it, hashes it and
    * reports its length.
    */
   @Column(name = "opaque_data",
           nullable = true,
           length = 16777215)
   private byte[]  opaqueData;

   /**
    * The database id doubles as the generation number, so this returns null until the sequence
    * assigns a value at persist time.
    */
   public Long getGenerationNumber() {
      return id;
   }

   public void setGenerationNumber(Long id) {
      this.id = id;
   }

   public String getProviderId() {
      return providerId;
   }

   public void setProviderId(String providerId) {
      this.providerId = providerId;
   }

   public String getResourceId() {
      return resourceId;
   }

   public void setResourceId(String resourceId) {
      this.resourceId = resourceId;
   }

   public String getBindingClassName() {
      return bindingClassName;
   }

   public void setBindingClassName(String bindingClassName) {
      this.bindingClassName = bindingClassName;
   }

   public String getChangeType() {
      return changeType;
   }

   public void setChangeType(String changeType) {
      this.changeType = changeType;
   }

   public Date getTimestamp() {
      return timestamp;
   }

   public void setTimestamp(Date timestamp) {
      this.timestamp = timestamp;
   }

   public String getOwner() {
      return owner;
   }

   public void setOwner(String owner) {
      this.owner = owner;
   }

   public boolean isPermissionAssigned() {
      return permissionAssigned;
   }

   public void setPermissionAssigned(boolean assigned) {
      this.permissionAssigned = assigned;
   }

   public byte[] getOpaqueData() {
      return opaqueData;
   }

   public void setOpaqueData(byte[] opaqueData) {
      this.opaqueData = opaqueData;
   }

   /**
    * Runs just before the insert; an explicitly set timestamp is kept, otherwise the current time
    * is used so the non-null column is satisfied.
    */
   @PrePersist
   protected void prePersist() {
      if (timestamp == null) {
         timestamp = new Date();
      }
   }

   // Usually, we need to implement hashCode()  when we define equals()
   // since the semantics of equality and hash are the same,
   // if objects are equal, hashes must be equal as well
   @Override
   public int hashCode() {
      // Folds each field in with multiplier 31, using 0 for null; empty strings also add 0, which
      // stays consistent with equals because equal fields always produce the same contribution.
      int result = 1;

      result = result * 31 + (id == null ? 0 : id.hashCode());
      result = result * 31 + (StringUtils.isEmpty(providerId) ? 0
                                                              : providerId.hashCode());
      result = result * 31 + (StringUtils.isEmpty(resourceId) ? 0
                                                              : resourceId.hashCode());
      result = result * 31 + (StringUtils.isEmpty(bindingClassName) ? 0
                                                                    : bindingClassName.hashCode());
      result = result * 31 + (StringUtils.isEmpty(changeType) ? 0
                                                              : changeType.hashCode());
      result = result * 31 + (timestamp == null ? 0 : timestamp.hashCode());
      result = result * 31 + (StringUtils.isEmpty(owner) ? 0 : owner.hashCode());
      // The boxed Boolean adds 1231 for true and 1237 for false.
      result = result * 31 + new Boolean(permissionAssigned).hashCode();
      // Multiplication binds tighter than XOR, so each step is (result*31) ^ byte, and the byte is
      // sign-extended; for example, result 2 with byte -1 gives 62 ^ -1 = -63.
      if (opaqueData != null) {
         for (int i = 0; i < opaqueData.length; i++) {
            result = result * 31 ^ opaqueData[i];
         }
      }

      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ClDirtyMarkerModel)) {
         return false;
      }

      ClDirtyMarkerModel other = (ClDirtyMarkerModel) obj;

      // Two markers describing the same change but saved separately are unequal, because their ids
      // and timestamps differ; opaqueData is compared by content through Arrays.equals.
      if (ObjectUtils.equals(id, other.getGenerationNumber())
            && ObjectUtils.equals(providerId, other.getProviderId())
            && ObjectUtils.equals(resourceId, other.getResourceId())
            && ObjectUtils.equals(bindingClassName, other.getBindingClassName())
            && ObjectUtils.equals(changeType, other.getChangeType())
            && ObjectUtils.equals(timestamp, other.getTimestamp())
            && ObjectUtils.equals(owner, other.getOwner())
            && permissionAssigned == other.isPermissionAssigned()
            && Arrays.equals(opaqueData, other.getOpaqueData())) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public String toString() {
      // The labels objectUri, objectType and eventTopic print resourceId, bindingClassName and
      // changeType; opaqueData is shown only as its byte count, 0 when null.
      return String.format("%s { "
            + "id:%d, providerId:'%s', objectUri:'%s', objectType:'%s', eventTopic:'%s',"
            + " timestamp:'%s', owner: '%s', permissionAssigned: '%s', opaqueData: '%d'}",
                           ClDirtyMarkerModel.class.getSimpleName(), id, providerId,
                           resourceId, bindingClassName, changeType,
                           (timestamp != null) ? timestamp.toString() : "(null)",
                           (owner != null) ? owner : "(null)", permissionAssigned,
                           opaqueData != null ? opaqueData.length : 0);
   }
}
