/*
 * A JPA entity for a vCenter row in cl_virtual_center, holding its server URL, user name,
 * password, version, SSL thumbprint, connection flag and three timestamps. Lifecycle callbacks own
 * the timestamps. On first insert all three point to one shared Calendar, and each flushed update
 * moves only lastModifiedDate. serverUrl is mapped through UriType by the class-level TypeDef,
 * while the id uses the UuidUriType mapping. The timestamps are excluded from optimistic locking,
 * so changing them does not by itself increment the version.
 */
package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;
import java.text.DateFormat;
import java.util.Calendar;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.OptimisticLock;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;
import org.hibernate.annotations.TypeDefs;
import org.springframework.core.style.ToStringCreator;

/**
 * Class storing the information about vCenters which needs to be stored in the
 * database.
 *
 */
@TypeDefs(@TypeDef(name = "uri", typeClass = UriType.class, defaultForType = URI.class))
@Entity
@Table(name = "cl_virtual_center")
@SuppressWarnings("hiding")
public class VcenterEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   @Column(nullable = false)
   private URI serverUrl;

   @Column(nullable = false)
   private String userName;

   /**
    * getPassword and setPassword pass the same array reference in and out, so writing into the
    * returned array changes the entity's value.
    */
   @Column(nullable = false)
   private char[] password;

   @Column(nullable = false)
   private String version;

   @Column(nullable = false)
   private String sslThumbprint;

   /**
    * This is a primitive, so a new entity starts as not connected until setConnected(true) is
    * called.
    */
   @Column(nullable = false)
   private boolean connected;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   @OptimisticLock(excluded = true)
   private Calendar creationDate;

   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   @OptimisticLock(excluded = true)
   private Calendar lastModifiedDate;

   /**
    * Set to the creation time on insert. After that only setLastConnectedDate changes it, because
    * preUpdate leaves it alone.
    */
   @Temporal(TemporalType.TIMESTAMP)
   @Column(nullable = false)
   @OptimisticLock(excluded = true)
   private Calendar lastConnectedDate;

   public URI getId() {
      return id;
   }

   public void setId(final URI id) {
      this.id = id;
   }

   public URI getServerUrl() {
      return serverUrl;
   }

   public void setServerUrl(final URI serverUrl) {
      this.serverUrl = serverUrl;
   }

   public String getUserName() {
      return userName;
   }

   public void setUserName(final String userName) {
      this.userName = userName;
   }

   public char[] getPassword() {
      return password;
   }

   public void setPassword(final char[] password) {
      this.password = password;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(final String vcVersion) {
      this.version = vcVersion;
   }

   public String getSslThumbprint() {
      return sslThumbprint;
   }

   public void setSslThumbprint(final String sslThumbprint) {
      this.sslThumbprint = sslThumbprint;
   }

   public boolean isConnected() {
      return connected;
   }

   public void setConnected(final boolean connected) {
      this.connected = connected;
   }

   public Calendar getCreationDate() {
      return creationDate;
   }

   public void setCreationDate(final Calendar creationDate) {
      this.creationDate = creationDate;
   }

   public Calendar getLastModifiedDate() {
      return lastModifiedDate;
   }

   public void setLastModifiedDate(final Calendar lastModifiedDate) {
      this.lastModifiedDate = lastModifiedDate;
   }

   public Calendar getLastConnectedDate() {
      return lastConnectedDate;
   }

   public void setLastConnectedDate(final Calendar lastConnectedDate) {
      this.lastConnectedDate = lastConnectedDate;
   }

   @PrePersist
   protected void prePersist() {
      // Overwrites any dates the caller set. All three fields share this one Calendar object, so
      // mutating it in place through any getter changes all three until one of them is reassigned.
      creationDate = Calendar.getInstance();
      lastModifiedDate = creationDate;
      lastConnectedDate = creationDate;
   }

   @PreUpdate
   protected void preUpdate() {
      // Runs only when Hibernate flushes an update for this entity. It gives lastModifiedDate a
      // new Calendar, which ends its sharing with the creation instance.
      lastModifiedDate = Calendar.getInstance();
   }

   @Override
   public String toString() {
      // This formats all three dates when they are set. They stay null until prePersist runs for
      // a new row.
      return new ToStringCreator(this)
            .append("vcId", id)
            .append("serverUrl", serverUrl)
            .append("userName", userName)
            .append("version", version)
            .append("connected", connected)
            .append("sslThumbprint", sslThumbprint)
            .append("createdDate", creationDate == null ? null : DateFormat.getDateTimeInstance().format(creationDate.getTime()))
            .append("lastModifiedDate", lastModifiedDate == null ? null : DateFormat.getDateTimeInstance().format(lastModifiedDate.getTime()))
            .append("lastConnectedDate", lastConnectedDate == null ? null : DateFormat.getDateTimeInstance().format(lastConnectedDate.getTime()))
            .toString();
   }
}
