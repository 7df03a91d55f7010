// Stand-in for the absent com.vmware.vim.vmomi.server.http.impl type HttpEndpoint: only the members this project calls.
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;

/**
 * A plain HTTP endpoint: host, port and the connector settings.
 */
public class HttpEndpoint implements Endpoint {
   private final String host;
   private final int port;
   private int maxIdleTime;
   private int acceptQueueSize;
   private int numAcceptors;
   private int maxKeepAliveRequests;

   public HttpEndpoint(String host, int port) {
      this.host = host;
      this.port = port;
   }

   @Override
   public String getHost() {
      return host;
   }

   @Override
   public int getPort() {
      return port;
   }

   public int getMaxIdleTime() {
      return maxIdleTime;
   }

   public void setMaxIdleTime(int maxIdleTime) {
      this.maxIdleTime = maxIdleTime;
   }

   public int getAcceptQueueSize() {
      return acceptQueueSize;
   }

   public void setAcceptQueueSize(int acceptQueueSize) {
      this.acceptQueueSize = acceptQueueSize;
   }

   public int getNumAcceptors() {
      return numAcceptors;
   }

   public void setNumAcceptors(int numAcceptors) {
      this.numAcceptors = numAcceptors;
   }

   public int getMaxKeepAliveRequests() {
      return maxKeepAliveRequests;
   }

   public void setMaxKeepAliveRequests(int maxKeepAliveRequests) {
      this.maxKeepAliveRequests = maxKeepAliveRequests;
   }
}
