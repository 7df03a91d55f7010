// Stand-in for the absent com.vmware.vim.vmomi.server.http.impl type TcServer: only the members this project calls.
package com.vmware.vim.vmomi.server.http.impl;

import com.vmware.vim.vmomi.server.http.Endpoint;

import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The HTTP host: serves HTTP through embedded Jetty on each configured endpoint, from start()
 * until shutdown().
 */
public class TcServer {
   private final List<Endpoint> endpoints;
   private Server server;

   public TcServer(List<Endpoint> endpoints) {
      this.endpoints = endpoints;
   }

   public synchronized void start() throws Exception {
      server = new Server();
      for (Endpoint endpoint : endpoints) {
         int acceptors = -1;
         ServerConnector connector;
         if (endpoint instanceof HttpEndpoint) {
            HttpEndpoint http = (HttpEndpoint) endpoint;
            acceptors = http.getNumAcceptors();
            connector = new ServerConnector(server, acceptors, -1);
            connector.setIdleTimeout(http.getMaxIdleTime());
            connector.setAcceptQueueSize(http.getAcceptQueueSize());
            // Jetty 9.4 has no cap on requests per connection; keep-alive follows its idle timeout.
         } else {
            connector = new ServerConnector(server);
         }
         connector.setHost(endpoint.getHost());
         connector.setPort(endpoint.getPort());
         server.addConnector(connector);
      }
      server.setHandler(new ServletContextHandler(ServletContextHandler.NO_SESSIONS));
      server.start();
   }

   public synchronized void shutdown() {
      if (server == null) {
         return;
      }
      try {
         server.stop();
      } catch (Exception e) {
         throw new IllegalStateException("Failed to stop the HTTP server", e);
      } finally {
         server = null;
      }
   }
}
