/*
 * Holds a datastore URL together with the GUID of its server; both are set once in the constructor
 * and only read through getters.
 */
package com.vmware.cl.plugins.ds;

final class DatastoreUrlInfo {

   private String datastoreUrl;
   private String serverGuid;

   public DatastoreUrlInfo(String datastoreUrl, String serverGuid) {
      this.datastoreUrl = datastoreUrl;
      this.serverGuid = serverGuid;
   }

   public String getDatastoreUrl() {
      return this.datastoreUrl;
   }

   public String getServerGuid() {
      return this.serverGuid;
   }
}
