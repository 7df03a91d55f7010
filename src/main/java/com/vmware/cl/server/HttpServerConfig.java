/*
 * Spring configuration that reads httpServerEndpoint properties and publishes them as the
 * httpEndpoints bean. Every property has a default except port. The bean holds one HttpEndpoint
 * per listen address, and each endpoint gets the same port and connection limits.
 */
package com.vmware.cl.server;

import com.vmware.cl.utils.SystemUtils;
import com.vmware.vim.vmomi.server.http.Endpoint;
import com.vmware.vim.vmomi.server.http.impl.HttpEndpoint;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpServerConfig {

   @Value("${httpServerEndpoint.host:}")
   private String host;

   @Value("${httpServerEndpoint.port}")
   private int port;

   @Value("${httpServerEndpoint.maxIdleTime:360000}")
   private int maxIdleTime;

   @Value("${httpServerEndpoint.acceptQueueSize:300}")
   private int acceptQueueSize;

   @Value("${httpServerEndpoint.numAcceptors:2}")
   private int numAcceptors;

   @Value("${httpServerEndpoint.maxKeepAliveRequests:15}")
   private int maxKeepAliveRequests;

   /**
    * HTTP endpoints.
    * @return the endpoints to listen on
    */
   @Bean(name = "httpEndpoints")
   public List<Endpoint> getHttpEndpoints() {
      if (!StringUtils.isEmpty(host)) {
         return createEndpoints(host.split(","));
      } else {
         // If the system is Windows, use loop back
         // otherwise, listen on all address
         if (SystemUtils.isServerWindows()) {
            return createEndpoints("127.0.0.1", "::1");
         } else {
            return createEndpoints("0.0.0.0");
         }
      }
   }

   private List<Endpoint> createEndpoints(String... addresses) {
      // The list is sized to the address count since each address becomes exactly one endpoint.
      List<Endpoint> endpoints = new ArrayList<Endpoint>(addresses.length);

      for (String host : addresses) {
         // Every endpoint shares the single configured port; only the address differs.
         final HttpEndpoint endpoint = new HttpEndpoint(host.trim(), port);
         endpoint.setMaxIdleTime(maxIdleTime);
         endpoint.setAcceptQueueSize(acceptQueueSize);
         endpoint.setNumAcceptors(numAcceptors);
         endpoint.setMaxKeepAliveRequests(maxKeepAliveRequests);

         endpoints.add(endpoint);
      }
      return endpoints;
   }
}
