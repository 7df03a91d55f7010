package com.vmware.cl.model;

import java.io.Serializable;
import java.net.URI;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * Class holding information about the subscription relationship between a
 * subscribed library on a subscriber vCenter and a published library on a
 * publisher vCenter
 *
 */
@Entity
@Table(name = "cl_subscription")
public class SubscriptionEntity implements Serializable {

   private static final long serialVersionUID = 1L;

   /**
    * The identifier and both library ids are mapped through UuidUriType, not the plain URI
    * mapping, so values must fit what that type accepts.
    */
   @Id
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI id;

   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI publishedLibraryId;

   @Column(nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI subscribedLibraryId;

   @Column(nullable = false)
   private String subscribedLibraryName;

   /**
    * Hostname and port have no nullable constraint, so either may be null in stored rows. Only the
    * server GUID below is required to identify the subscriber.
    */
   @Column(name = "subscriber_vcenter_hostname")
   private String subscriberVcenterHostname;

   /**
    * This is Long rather than long so that an absent port reads back as null instead of 0.
    */
   @Column(name = "subscriber_vcenter_https_port")
   private Long subscriberVcenterHttpsPort;

   /**
    * This is required even when hostname and port are absent, and it uses the same UuidUriType
    * mapping as the ids.
    */
   @Column(name = "subscriber_server_guid", nullable = false)
   @Type(type = "com.vmware.vsphere.vcde.UuidUriType")
   private URI subscriberServerGuid;

   /**
    * Determines the folder (virtualmachine folder or template folder) to which
    * deployed storage objects will be moved as a result of instantiating new
    * storage objects in the subscribed library.
    * */
   private String folderId;

   /**
    * Determines the compute cluster to which deployed VM's will be added.
    */
   private String clusterId;

   /**
    * Determines the resource pool to which all deployed VM's will be added.
    */
   private String resourcePoolId;

   /**
    * Like the other placement ids, this is stored as a free string with no format or existence
    * check here.
    */
   private String hostId;

   /**
    * Determines the network adapter for all VM's which will be deployed.
    */
   private String networkId;

   public URI getId() {
      return id;
   }

   public void setId(final URI id) {
      this.id = id;
   }

   public URI getPublishedLibraryId() {
      return publishedLibraryId;
   }

   public void setPublishedLibraryId(final URI publishedLibraryId) {
      this.publishedLibraryId = publishedLibraryId;
   }

   public URI getSubscribedLibraryId() {
      return subscribedLibraryId;
   }

   public void setSubscribedLibraryId(final URI subscribedLibraryId) {
      this.subscribedLibraryId = subscribedLibraryId;
   }

   public String getSubscribedLibraryName() {
      return subscribedLibraryName;
   }

   public void setSubscribedLibraryName(final String subscribedLibraryName) {
      this.subscribedLibraryName = subscribedLibraryName;
   }

   public String getSubscriberVcenterHostname() {
      return subscriberVcenterHostname;
   }

   public void setSubscriberVcenterHostname(final String subscriberVcenterHostname) {
      this.subscriberVcenterHostname = subscriberVcenterHostname;
   }

   public Long getSubscriberVcenterHttpsPort() {
      return subscriberVcenterHttpsPort;
   }

   public void setSubscriberVcenterHttpsPort(final Long subscriberVcenterHttpsPort) {
      this.subscriberVcenterHttpsPort = subscriberVcenterHttpsPort;
   }

   public URI getSubscriberServerGuid() {
      return subscriberServerGuid;
   }

   public void setSubscriberServerGuid(final URI subscriberServerGuid) {
      this.subscriberServerGuid = subscriberServerGuid;
   }

   public String getFolderId() {
      return folderId;
   }

   public void setFolderId(final String folder) {
      this.folderId = folder;
   }

   public String getClusterId() {
      return clusterId;
   }

   public void setClusterId(String clusterId) {
      this.clusterId = clusterId;
   }

   public String getResourcePoolId() {
      return resourcePoolId;
   }

   public void setResourcePoolId(final String resourcePoolId) {
      this.resourcePoolId = resourcePoolId;
   }

   public String getHostId() {
      return hostId;
   }

   public void setHostId(final String hostId) {
      this.hostId = hostId;
   }

   public String getNetworkId() {
      return networkId;
   }

   public void setNetworkId(String networkId) {
      this.networkId = networkId;
   }
}
